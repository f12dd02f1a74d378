package com.selvatec.principia.module;

import com.selvatec.principia.io.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads modules from their addresses through the local file buffer into memory, and compresses
 * and reduces them.
 */
public final class ModuleContext {

    /** Folder of the local file buffer, below the working folder. */
    private static final String BUFFER = "com/selvatec/principia/buffer/";

    /** Loaded modules by address. */
    private static final Map MEMORY = new HashMap();

    /** Addresses of the modules that are being loaded. */
    static final Set LOADING = new HashSet();

    /** Log level: 1 and up says each module loaded, 2 and up each fetch. */
    private static int logLevel = 0;

    /**
     * Hidden constructor.
     */
    private ModuleContext() {
        // nothing to do
    }

    /**
     * Sets the log level: 0 logs nothing, 1 each module loaded, 2 also each fetch into the
     * buffer. Log lines go to standard error.
     *
     * @param   level   Log level.
     * @throws  IllegalArgumentException    The level is negative.
     */
    public static void setLogLevel(int level) {
        if (level < 0) {
            throw new IllegalArgumentException("log level must not be negative: " + level);
        }
        logLevel = level;
    }

    /**
     * Loads a module: from memory, else from its local copy, which is fetched from the address
     * when it is missing. Its imports are loaded the same way, then it is checked and kept in
     * memory.
     *
     * @param   address Address of the module.
     * @return  The checked module.
     * @throws  IOException         The module or an import could not be read.
     * @throws  ParsingException    Something is wrong in the module or an import.
     * @throws  IllegalArgumentException    The address has no rule version.
     */
    public static Module loadModule(String address) throws IOException, ParsingException {
        // Worked example: for ".../proptheo1_1.00.00_1.02.00.qedeq", start is just past the last
        // '_' and end is just before ".qedeq", so the rule version is "1.02.00". end may be
        // negative for short addresses, but endsWith is tested first.
        final int end = address.length() - ".qedeq".length();
        final int start = address.lastIndexOf('_') + 1;
        // Refused are: no '_' at all (start is 0), nothing between '_' and ".qedeq", and a last
        // '_' that sits in a folder name rather than the file name.
        if (!address.endsWith(".qedeq") || start <= 0 || start >= end
                || address.indexOf('/', start) >= 0) {
            throw new IllegalArgumentException("module address without rule version: " + address);
        }
        final URL url = new URL(address);
        // Memory is keyed by the external form, so the same address always yields the one loaded
        // module.
        final String key = url.toExternalForm();
        Module module = (Module) MEMORY.get(key);
        if (module != null) {
            return module;
        }
        // A file: address is read in place. Any other address maps to BUFFER plus host plus path,
        // relative to the working folder.
        final File file = url.getProtocol().equals("file") ? new File(url.getPath())
            : new File(BUFFER + url.getHost() + url.getPath());
        // A buffered copy, once present, is never fetched again. A missing file: module is never
        // fetched and fails when it is opened.
        if (!file.exists() && !url.getProtocol().equals("file")) {
            if (logLevel >= 2) {
                System.err.println("fetching: " + key);
            }
            // The whole stream is read before the file is created, so a failed fetch leaves no
            // empty copy behind.
            final byte[] data = read(url.openStream());
            file.getParentFile().mkdirs();
            write(file, data);
        }
        module = new Module(key, file, address.substring(start, end));
        // The key stays in LOADING only while this module's text and imports load. The finally
        // removes it even when loading fails.
        LOADING.add(key);
        try {
            module.load(new String(read(new FileInputStream(file)), "UTF-8"));
        } finally {
            LOADING.remove(key);
        }
        // Only a module that loaded without error is kept, so a failed address is read again on
        // the next call.
        MEMORY.put(key, module);
        if (logLevel >= 1) {
            System.err.println("loaded: " + key);
        }
        return module;
    }

    /**
     * Loads a module, drops the repeated and unused lines of its proofs, writes it back over its
     * local copy and forgets it in memory.
     *
     * @param   address Address of the module.
     * @throws  IOException         The module could not be read or written.
     * @throws  ParsingException    Something is wrong in the module or an import.
     */
    public static void compress(String address) throws IOException, ParsingException {
        final Module module = loadModule(address);
        // Forgotten before compress, so memory never holds the changed module, even if compress
        // throws. A later load rereads the written file.
        MEMORY.remove(module.address);
        module.compress();
        // For a file: address, this overwrites the original file.
        write(module.file, module);
    }

    /**
     * Loads a module and writes it, with INST and SYLL replaced by rules of version 1.00.00,
     * beside its local copy, the file name's rule version replaced by 1.00.00.
     *
     * @param   address Address of the module.
     * @throws  IOException         The module could not be read, or the new file exists already.
     * @throws  ParsingException    Something is wrong in the module or an import, or SYLL lacks
     *                              its axiom or definition.
     */
    public static void reduceToBasicRules(String address) throws IOException, ParsingException {
        final Module module = loadModule(address);
        final String name = module.file.getName();
        // Example: "prophilbert1_1.00.00_1.02.00.qedeq" becomes
        // "prophilbert1_1.00.00_1.00.00.qedeq". The address check in loadModule ensures the name
        // has a '_'.
        final File file = new File(module.file.getParentFile(),
            name.substring(0, name.lastIndexOf('_')) + "_1.00.00.qedeq");
        // Checked before reducing, so an existing file is never overwritten and the module stays
        // in memory.
        if (file.exists()) {
            throw new IOException("reduced module file exists already: " + file.getPath());
        }
        MEMORY.remove(module.address);
        module.reduce();
        write(file, module);
    }

    /**
     * Writes a module's text, each LINE on a line of its own.
     *
     * @param   file    Write here.
     * @param   module  Module.
     * @throws  IOException Writing failed.
     */
    private static void write(File file, Module module) throws IOException {
        final StringBuffer text = new StringBuffer();
        module.getElement().write(text, "");
        // The text always ends with a newline.
        write(file, text.append("\n").toString().getBytes("UTF-8"));
    }

    /**
     * Writes data into a file.
     *
     * @param   file    Write here.
     * @param   data    What to write.
     * @throws  IOException Writing failed.
     */
    private static void write(File file, byte[] data) throws IOException {
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a stream to its end and closes it.
     *
     * @param   in  Stream.
     * @return  What was read.
     * @throws  IOException Reading failed.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // Loops until read returns -1. A read of 0 bytes just repeats.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

}
