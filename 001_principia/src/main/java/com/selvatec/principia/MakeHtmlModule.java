package com.selvatec.principia;

import com.selvatec.principia.html.Module2Html;
import com.selvatec.principia.io.ParsingException;
import com.selvatec.principia.module.ModuleContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This program creates html files from Principia Mathematica II modules.
 * Such a module contains mathematical knowledge in a checkable form.
 * This programm tries to load the modules by the given addresses.
 * All neccassary other modules ("IMPORTS") are also loaded.
 * Any new module is first copied into a local file buffer
 * and then loaded into memory. Further attempts to load the module lead to a search
 * in the memory and next in the local file buffer.
 * If you want to create a fresh copy, you have to delete the file buffer manually
 * (Normal location: "com/selvatec/principia/buffer").
 * <p />
 * The resulting html file is at the same place as the buffered module.
 *
 */
public class MakeHtmlModule {

    /**
     * Prints general information.
     */
    private static void info() {
        // Help text is written to standard error, leaving standard output untouched.
        System.err.println();
        System.err.println("Program description:");
        System.err.println();
        System.err.println(
                "This program creates html files from Principia Mathematica II modules.");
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
                "The resulting html file is at the same place as the buffered module.");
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
                "com.selvatec.principia.MakeHtmlModule (-<option>)* (<module_address>)+" );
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
                "\taddress of a module to create a html file from, e.g.:");
        System.err.println("http://www.principia-modules.example/principia/0_00_50/propaxiom_1.00.00_1.00.00.qedeq");
    }

    public static void main(String[] args) {
        // Addresses are gathered first and converted only after parsing ends, so an option error
        // anywhere stops the run before any html file is written.
        List modules = new ArrayList();
        // Without arguments only the description appears; the default log level is not applied.
        if (args.length == 0) {
            info();
            return;
        }
        // Set before the loop so a later -l replaces it. The final -l wins and affects all
        // conversions, which run after the loop.
        ModuleContext.setLogLevel(2);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // is option
                String option = args[i].substring(1).toLowerCase();
                // Options are lower-cased, so upper-case spellings match as well. A bare "-" ends
                // as an unknown, empty option.
                if (option.equals("help") || option.equals("h") || option.equals("?")) {
                    // Help does not stop processing; the listed modules are still converted.
                    info();
                    continue;
                } else if (option.equals("log") || option.equals("l")) {
                    // set log level
                    i++;
                    // The index already moved to the option's value, so hitting the end means it
                    // is missing.
                    if (i  >= args.length) {
                        System.err.println("\nOption parameter missing: " + option);
                        info();
                        return;
                    }
                    String par = args[i];
                    int log;
                    try {
                        // An unparsable value aborts before any html file is made.
                        log = Integer.parseInt(par);
                    } catch (Exception e) {
                        System.err.println(
                                "\nOption parameter is no non negative integer: " + par);
                        info();
                        return;
                    }
                    try {
                        // A level refused by ModuleContext aborts the same way.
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
        // Modules are converted in argument order. A failure is only printed and the next address
        // is still tried.
        for (int j = 0; j < modules.size(); j++) {
            String address = (String) modules.get(j);
            makeHtmlModule(address);
        }
    }

    /**
     * Make html file for this module address.
     * <p /><ul>
     * <li>To handle the module, all included modules (imported files) must be loaded first
     *     if they are not loaded yet.
     * <li>Create html file at the same place as the buffered module.
     * </ul>
     *
     * @param  address  Address of this module.
     */
    public static final void makeHtmlModule(String address) {
        try {
            // The constructor sits inside the try so that its loading errors are reported the same
            // way as write errors.
            Module2Html m2h = new Module2Html(address);
            m2h.writeModule();
            // Success prints nothing, unlike the other tools; only failures produce output.
            return;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } catch (ParsingException e) {
            // Printed as an absolute path:row:column: so the spot in the buffered copy can be
            // found directly.
            System.err.println(new File(e.getAddress()).getAbsolutePath() + ":" + e.getRow()
                    + ":" + e.getColumn() + ":");
            System.err.println(e.getDescription());
            System.err.println(e.getLine());
            // The capacity matches the column: column-1 spaces and one caret. For column 4 that is
            // three spaces and '^', under the fourth character of the printed line.
            StringBuffer errmsg = new StringBuffer(e.getColumn());
            for (int j = 0; j < e.getColumn() - 1; j++) {
                errmsg.append(' ');
            }
            errmsg.append('^');
            System.err.println(errmsg);
        }
        // Reached after any caught exception, including a parsing error already reported above.
        System.err.println("creation of html file failed for:");
        System.err.println("  " + address);
    }

}
