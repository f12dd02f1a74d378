package com.selvatec.principia;

import com.selvatec.principia.io.ParsingException;
import com.selvatec.principia.module.ModuleContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This program compresses Principia Mathematica II modules.
 * Such a module contains mathematical knowledge in a checkable form.
 * This programm tries to load the modules by the given addresses.
 * All neccassary other modules ("IMPORTS") are also loaded.
 * Any new module is first copied into a local file buffer
 * and then loaded into memory. Further attempts to load the module lead to a search
 * in the memory and next in the local file buffer.
 * If you want to create a fresh copy, you have to delete the file buffer manually
 * (Normal location: "com/selvatec/principia/buffer").
 * <p />
 * All unused proof lines will be removed. All proof lines that have the same
 * formula will be removed except for one.
 * The resulting module file replaces the original module in the file buffer.
 *
 */
public class MakeCompressedModule {

    /**
     * Prints general information.
     */
    private static void info() {
        // Help text goes to standard error, so standard output holds only the "compressed:" lines.
        System.err.println();
        System.err.println("Program description:");
        System.err.println();
        System.err.println(
                "This program compresses Principia Mathematica II modules.");
        System.err.println(
                "Such a module contains mathematical knowledge in a checkable form. This ");
        System.err.println(
                "programm tries to load the modules by the given addresses. All neccassary");
        System.err.println(
                "other modules (\"IMPORTS\") are also loaded.");
        System.err.println(
                "Any new module is first copied into a local file buffer and then loaded");
        System.err.println(
                "into memory. Further attempts to load the module lead to a search in the memory");
        System.err.println(
                "and next in the local file buffer.");
        System.err.println(
                "If you want to create a fresh copy, you have to delete the file buffer manually");
        System.err.println(
                "(Normal location: \"com/selvatec/principia/buffer\").");
        System.err.println();
        System.err.println(
                "All unused proof lines will be removed and all proof lines that have the same");
        System.err.println(
                "formula will be removed except for one.");
        System.err.println(
                "The resulting module file replaces the original module in the file buffer.");
        System.err.println();
        System.err.println(
                "For more information on Principia Mathematica II look at:");
        System.err.println("http://www.principia-modules.example/principia/principia.html");
        System.err.println();
        System.err.println();
        System.err.println(
                "Calling convention:");
        System.err.println();
        System.err.println(
                "com.selvatec.principia.MakeCompressedModule (-<option>)* (<module_address>)+" );
        System.err.println();
        System.err.println(
                "option:");
        System.err.println(
                "\t-h\twrites this text");
        System.err.println(
                "\t-l n\tsets the log level to n (2 is default, 0 means no logging)");
        System.err.println();
        System.err.println(
                "module_address:");
        System.err.println(
                "\taddress of a module to compress, e.g.:");
        System.err.println("http://www.principia-modules.example/principia/0_00_50/propaxiom_1.00.00_1.00.00.qedeq");
    }

    public static void main(String[] args) {
        // Addresses are collected first and compressed only after all arguments are parsed. A bad
        // option anywhere therefore stops the run before any module is touched.
        List modules = new ArrayList();
        // No arguments prints only the description; the log level stays untouched.
        if (args.length == 0) {
            info();
            return;
        }
        // Set before parsing so a following -l overrides it. The last -l given wins and applies to
        // every address, since compression starts after the loop.
        ModuleContext.setLogLevel(2);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // is option
                String option = args[i].substring(1).toLowerCase();
                // Matching is case-insensitive because the option was lower-cased. A lone "-"
                // becomes an empty option and is reported as unknown.
                if (option.equals("help") || option.equals("h") || option.equals("?")) {
                    // Help keeps parsing, and listed modules are still compressed afterwards.
                    info();
                    continue;
                } else if (option.equals("log") || option.equals("l")) {
                    // set log level
                    i++;
                    // The index was advanced to the expected value, so being at the end means "-l"
                    // had no parameter.
                    if (i  >= args.length) {
                        System.err.println("\nOption parameter missing: " + option);
                        info();
                        return;
                    }
                    String par = args[i];
                    int log;
                    try {
                        // A non-numeric value ends the run without compressing anything.
                        log = Integer.parseInt(par);
                    } catch (Exception e) {
                        System.err.println(
                                "\nOption parameter is no non negative integer: " + par);
                        info();
                        return;
                    }
                    try {
                        // A level rejected by ModuleContext also ends the run before any
                        // compression.
                        ModuleContext.setLogLevel(log);
                    } catch (Exception e) {
                        System.err.println("\nCouldn't set log level: " + e.getMessage());
                        info();
                        return;
                    }
                    continue;
                }
                System.err.println("\nUnknown option: " + option);
                info();
                return;
            } else {
                modules.add(args[i]);
            }
        }
        // Addresses are handled in the given order. A failure is only printed and does not prevent
        // the remaining modules from being compressed.
        for (int j = 0; j < modules.size(); j++) {
            String address = (String) modules.get(j);
            makeCompressedModule(address);
        }
    }

    /**
     * Make compressed module for this module address.
     * <p /><ul>
     * <li>To handle the module, all included modules (imported files) must be loaded first
     *     if they are not loaded yet.
     * <li>Compress the module; the result replaces the original module in the file buffer.
     * </ul>
     *
     * @param  address  Address of this module.
     */
    public static final void makeCompressedModule(String address) {
        try {
            ModuleContext.compress(address);
            System.out.println("compressed:");
            System.out.println("  " + address);
            // Success prints to standard output and returns early, skipping the failure message at
            // the end.
            return;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } catch (ParsingException e) {
            // The path is made absolute and printed as path:row:column: to point at the exact spot
            // in the local copy.
            System.err.println(new File(e.getAddress()).getAbsolutePath() + ":" + e.getRow()
                    + ":" + e.getColumn() + ":");
            System.err.println(e.getDescription());
            System.err.println(e.getLine());
            // Capacity is the column, enough for column-1 spaces and the caret. Column 3 gives "
            // ^", under the third character of the source line printed above.
            StringBuffer errmsg = new StringBuffer(e.getColumn());
            for (int j = 0; j < e.getColumn() - 1; j++) {
                errmsg.append(' ');
            }
            errmsg.append('^');
            System.err.println(errmsg);
        }
        // Every caught failure, a parsing error included, falls through to this message.
        System.err.println("compression of module file failed for:");
        System.err.println("  " + address);
    }

}
