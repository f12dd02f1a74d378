package com.selvatec.principia;

import com.selvatec.principia.io.ParsingException;
import com.selvatec.principia.module.ModuleContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This program reduces the rule version of Principia Mathematica II modules.
 * Such a module contains mathematical knowledge in a checkable form.
 * This programm tries to load the modules by the given addresses.
 * All neccassary other modules ("IMPORTS") are also loaded.
 * Any new module is first copied into a local file buffer
 * and then loaded into memory. Further attempts to load the module lead to a search
 * in the memory and next in the local file buffer.
 * If you want to create a fresh copy, you have to delete the file buffer manually
 * (Normal location: "com/selvatec/principia/buffer").
 * <p />
 * The resulting module file is at the same place as the buffered module.
 * If such a file already exists, an error occurs.
 * The new module uses only the basic rules which have the rule version "1.00.00".
 * Therefore the new module file ends with "_1.00.00.qedeq".
 *
 */
public class MakeReducedModule {

    /**
     * Prints general information.
     */
    private static void info() {
        // Help goes to standard error, so standard output carries only the "created:" lines.
        System.err.println();
        System.err.println("Program description:");
        System.err.println();
        System.err.println(
                "This program reduces the rule version of Principia Mathematica II modules.");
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
                "The resulting module file is at the same place as the buffered module. If such");
        System.err.println(
                "a file already exists, an error occurs. The new module uses only the basic");
        System.err.println(
                "rules which have the rule version \"1.00.00\". Therefore the new module file");
        System.err.println(
                "ends with \"_1.00.00.qedeq\".");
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
                "com.selvatec.principia.MakeReducedModule (-<option>)* (<module_address>)+" );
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
        // Addresses are stored and reduced only after all arguments are parsed. Any option error
        // therefore ends the run before a new module file is created.
        List modules = new ArrayList();
        // No arguments prints only the description and leaves the log level unset.
        if (args.length == 0) {
            info();
            return;
        }
        // Set before parsing so that a later -l overrides it. The last -l wins and applies to
        // every reduction, since reductions start after the loop.
        ModuleContext.setLogLevel(2);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // is option
                String option = args[i].substring(1).toLowerCase();
                // Comparison uses the lower-cased option, so "-H" or "-L" match too. A single "-"
                // gives an empty option and is rejected as unknown.
                if (option.equals("help") || option.equals("h") || option.equals("?")) {
                    // Help continues parsing; listed modules are still reduced afterwards.
                    info();
                    continue;
                } else if (option.equals("log") || option.equals("l")) {
                    // set log level
                    i++;
                    // The index now points at the expected value, so running past the end means
                    // "-l" was given last with no number.
                    if (i  >= args.length) {
                        System.err.println("\nOption parameter missing: " + option);
                        info();
                        return;
                    }
                    String par = args[i];
                    int log;
                    try {
                        // A non-numeric level aborts before anything is reduced.
                        log = Integer.parseInt(par);
                    } catch (Exception e) {
                        System.err.println(
                                "\nOption parameter is no non negative integer: " + par);
                        info();
                        return;
                    }
                    try {
                        // A level that ModuleContext rejects also stops the run before any
                        // reduction.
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
        // Each address is reduced separately and in order. A failing module is reported and the
        // rest are still processed.
        for (int j = 0; j < modules.size(); j++) {
            String address = (String) modules.get(j);
            makeReducedModule(address);
        }
    }

    /**
     * Use only basic rules of derivation to create a new module that is only based on
     * derivation rules with the version 1.00.00.
     * <p /><ul>
     * <li>To handle the module, all included modules (imported files) must be loaded first
     *     if they are not loaded yet.
     * <li>Replace all derivation rules by basic rules
     *     (rules that are only rules with version 1.00.00).
     * <li>Save  the resulting module into a new file ending with "_1.00.00.qedeq".
     * </ul>
     *
     * @param  address  Address of this module.
     */
    public static final void makeReducedModule(String address) {
        try {
            ModuleContext.reduceToBasicRules(address);
            // The printed address is the input module's address, not the name of the new file.
            System.out.println("created:");
            System.out.println("  " + address);
            return;
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } catch (ParsingException e) {
            // The absolute path of the local copy, with row and column, is printed as
            // path:row:column: so the problem can be located directly.
            System.err.println(new File(e.getAddress()).getAbsolutePath() + ":" + e.getRow()
                    + ":" + e.getColumn() + ":");
            System.err.println(e.getDescription());
            System.err.println(e.getLine());
            // The capacity equals the column, which holds column-1 spaces plus the caret. For
            // column 6 that is five spaces and '^', under the sixth character of the line above.
            StringBuffer errmsg = new StringBuffer(e.getColumn());
            for (int j = 0; j < e.getColumn() - 1; j++) {
                errmsg.append(' ');
            }
            errmsg.append('^');
            System.err.println(errmsg);
        }
        // All caught exceptions end here, so a parsing error prints both its position and this
        // message.
        System.err.println("creation of rule reduced module file failed for:");
        System.err.println("  " + address);
    }

}
