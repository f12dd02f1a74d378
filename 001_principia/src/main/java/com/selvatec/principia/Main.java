/*
 * Runs the four module tools in a fixed order on hard-coded module addresses: check, HTML output,
 * compression, then reduction to basic rules. Each tool's main catches I/O, argument and parsing
 * errors itself and prints them, so such a failure does not stop the later calls.
 */
package com.selvatec.principia;

public class Main {
    public static void main(String[] args) {
        // No options are passed, so each tool's main resets the log level to its default of 2.
        CheckModule.main(new String[]{"http://www.principia-modules.example/principia/0_00_50/proptheo1_1.00.00_1.00.00.qedeq",
                                      "http://www.principia-modules.example/principia/0_00_50/properror1_1.00.00_1.00.00.qedeq",
                                      "http://www.principia-modules.example/principia/0_00_50/properror2_1.00.00_1.00.00.qedeq",
                                      "http://www.principia-modules.example/principia/0_00_50/properror3_1.00.00_1.00.00.qedeq"});

        MakeHtmlModule.main(new String[]{"http://www.principia-modules.example/principia/0_00_50/proptheo1_1.00.00_1.00.00.qedeq",
                                         "http://www.principia-modules.example/principia/0_00_50/proptheo2_1.00.00_1.00.00.qedeq",
                                         "http://www.principia-modules.example/principia/0_00_50/predaxiom_1.00.00_1.00.00.qedeq",
                                         "http://www.principia-modules.example/principia/0_00_50/predtheo1_1.00.00_1.00.00.qedeq"});

        // Compression replaces the buffered copy of this module in the local file buffer.
        MakeCompressedModule.main(new String[]{"http://www.principia-modules.example/principia/0_00_50/prophilbert3_1.00.00_1.02.00.qedeq"});

        MakeReducedModule.main(new String[]{"http://www.principia-modules.example/principia/0_00_50/prophilbert1_1.00.00_1.02.00.qedeq"});
    }
}
