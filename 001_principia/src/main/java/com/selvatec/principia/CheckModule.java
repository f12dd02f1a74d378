package com.selvatec.principia;

import com.selvatec.principia.io.ParsingException;
import com.selvatec.principia.module.ModuleContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This program checks Principia Mathematica II modules for errors.
 * Such a module contains mathematical knowledge in a checkable form.
 * This programm tries to load the modules by the given addresses.
 * All neccassary other modules ("IMPORTS") are also loaded.
 * If any loaded module doesn't pass the verification check, the result is negative
 * and the position and reason of the problem is given (path to local copy ":" line number ":"
 * column number). Any new module is first copied into a local file buffer
 * and then loaded into memory. Further attempts to load the module lead to a search
 * in the memory and next in the local file buffer.
 * If you want to create a fresh copy, you have to delete the file buffer manually
 * (Normal location: "com/selvatec/principia/buffer").
 *
 */
public class CheckModule {

    /**
     * Prints general information.
     */
    private static void info() {
        // All help text goes to standard error, so standard output carries only the "checked:"
        // lines that checkModule prints.
        System.err.println();
        System.err.println("Program description:");
        System.err.println();
        System.err.println(
                "This program checks Principia Mathematica II modules for errors. Such a module");
        System.err.println(
                "contains mathematical knowledge in a checkable form. This programm tries to");
        System.err.println(
                "load the modules by the given addresses. All neccassary other modules");
        System.err.println(
                "(\"IMPORTS\") are also loaded. If any loaded module doesn't pass the");
        System.err.println(
                "verification check, the result is negative and the position and reason of the");
        System.err.println(
                "problem is given (path to local copy \":\" line number \":\" column number).");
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
                "For more information on Principia Mathematica II look at:");
        System.err.println("http://www.principia-modules.example/principia/principia.html");
        System.err.println();
        System.err.println();
        System.err.println(
                "Calling convention:");
        System.err.println();
        System.err.println(
                "com.selvatec.principia.CheckModule (-<option>)* (<module_address>)+" );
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
                "\taddress of a module to check, e.g.:");
        System.err.println("http://www.principia-modules.example/principia/0_00_50/propaxiom_1.00.00_1.00.00.qedeq");
    }

    public static void main(String[] args) {
        // Addresses are only collected here and checked after the whole argument list is parsed.
        // An option error anywhere therefore ends the run before any module is loaded.
        List modules = new ArrayList();
        // With no arguments only the description is printed, and the default log level is never
        // set.
        if (args.length == 0) {
            info();
            return;
        }
        // The default is set before parsing so that a later -l replaces it. With several -l
        // options the last one wins, and it applies to every module because checking starts after
        // the loop.
        ModuleContext.setLogLevel(2);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                // is option
                String option = args[i].substring(1).toLowerCase();
                // The option is lower-cased, so "-H" and "-LOG" match too. A bare "-" yields an
                // empty option and ends as unknown.
                if (option.equals("help") || option.equals("h") || option.equals("?")) {
                    // Help does not end the run: parsing goes on and any listed modules are still
                    // checked.
                    info();
                    continue;
                } else if (option.equals("log") || option.equals("l")) {
                    // set log level
                    i++;
                    // The index already points past "-l", so reaching the end means the option was
                    // the last argument and has no value.
                    if (i  >= args.length) {
                        System.err.println("\nOption parameter missing: " + option);
                        info();
                        return;
                    }
                    String par = args[i];
                    int log;
                    try {
                        // Any text that Integer.parseInt rejects, such as "-l x", aborts the whole
                        // run.
                        log = Integer.parseInt(par);
                    } catch (Exception e) {
                        System.err.println(
                                "\nOption parameter is no non negative integer: " + par);
                        info();
                        return;
                    }
                    try {
                        // A level that ModuleContext refuses also aborts before any module is
                        // checked.
                        ModuleContext.setLogLevel(log);
                    } catch (Exception e) {
                        System.err.println("\nCouldn't set log level: " + e.getMessage());
                        info();
                        return;
                    }
                    continue;
                }
                // Reached only for options that neither branch above matched.
                System.err.println("\nUnknown option: " + option);
                info();
                return;
            } else {
                modules.add(args[i]);
            }
        }
        // Each address is checked on its own, in command-line order. A failing module does not
        // stop the ones after it, and the boolean result is ignored.
        for (int j = 0; j < modules.size(); j++) {
            String address = (String) modules.get(j);
            checkModule(address);
        }
    }

    /**
     * Check one module for errors.
     * <p /><ul>
     * <li>Search the module in memory, if found then return.
     * <li>Search local buffer for module if not in memory.
     * <li>Fetch the module from its address and store it locally into the buffer.
     * <li>To load the module, all included modules (imported files) must be loaded too.
     * </ul>
     * On a parsing error the position and reason of the problem is printed.
     *
     * @param  address  Address of this module.
     * @return  Is module correctly checked?
     */
    public static final boolean checkModule(String address) {
        try {
            ModuleContext.loadModule(address);
            System.out.println("checked:");
            System.out.println("  " + address);
            return true;
        } catch (IOException e) {
            // I/O and argument errors carry no position, so only their message is printed and the
            // method returns false at the end.
            System.err.println(e.getMessage());
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (ParsingException e) {
            // The location is printed as path:row:column: so it reads like a compiler message
            // pointing into the local copy.
            System.err.println(new File(e.getAddress()).getAbsolutePath() + ":" + e.getRow()
                    + ":" + e.getColumn() + ":");
            System.err.println(e.getDescription());
            System.err.println(e.getLine());
            // The capacity equals the column, which is exactly column-1 spaces plus the caret. For
            // column 5 the line is four spaces and '^', so the caret sits under the fifth
            // character of the line printed above.
            StringBuffer errmsg = new StringBuffer(e.getColumn());
            for (int j = 0; j < e.getColumn() - 1; j++) {
                errmsg.append(' ');
            }
            errmsg.append('^');
            System.err.println(errmsg);
            return false;
        }
        // Reached only after an IOException or an IllegalArgumentException.
        return false;
    }

}
