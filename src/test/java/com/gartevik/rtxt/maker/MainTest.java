/*
 * Drives Main end to end through its static main method, swapping System.out and System.err for
 * byte buffers so that the help text, the written listing and the conflict report can be compared
 * as strings. Each listing test compiles the R sources into a fresh temporary folder with the
 * system Java compiler. The compiled classes are passed either zipped into a jar or as the folder
 * itself, and both inputs must give the same file and the same stderr report.
 */
package com.gartevik.rtxt.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as a user does, on R classes compiled into a temporary folder, kept off the test
 * classpath.
 */
public class MainTest {

    // Two packages share string:app_name (equal), string:shared and styleable:View (both differ).
    private static final String[][] SOURCES = {
            {"com/ex/a/R.java", "package com.ex.a; public final class R {"
                    + " public static final class string { public static final int app_name = 0x7f0b001b;"
                    + " public static final int shared = 1; public int notStatic = 5; }"
                    + " public static final class styleable { public static final int[] View = {0x1, 0x1a};"
                    + " public static final int[] Empty = {}; }"
                    + " static final class dimen { public static final int hidden = 3; } }"},
            {"com/ex/b/R.java", "package com.ex.b; public final class R {"
                    + " public static final class string { public static final int app_name = 0x7f0b001b;"
                    + " public static final int shared = 2; }"
                    + " public static final class styleable { public static final int[] View = {0x1, 0x1b}; } }"},
            {"R.java", "public final class R {"
                    + " public static final class color { public static final int red = 0x7f050001; } }"},
    };

    /**
     * A differing value becomes 0x0 element by element for arrays, so 0x1a against 0x1b gives 0x0
     * while the equal 0x1 stays. notStatic and the package-private dimen class produce no rows,
     * and an empty array prints with two spaces between its braces.
     */
    private static final String EXPECTED = "int color red 0x7f050001\n"
            + "int string app_name 0x7f0b001b\n"
            + "int string shared 0x0\n"
            + "int[] styleable Empty {  }\n"
            + "int[] styleable View { 0x1, 0x0 }\n";

    /**
     * Only rows whose values differ between packages are expected on stderr, in listing form;
     * app_name is equal in both and is absent.
     */
    private static final String CONFLICTS = "int string shared 0x0\n"
            + "int[] styleable View { 0x1, 0x0 }\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The original streams are kept so restore can reinstall them after each test; otherwise later
     * tests would print into this test's buffers.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    public void noArgumentsPrintsHelp() throws Exception {
        // No arguments must print the usage text to stdout rather than throw.
        Main.main(new String[0]);
        String help = text(out);
        assertTrue(help, help.startsWith("R.txt Maker\n"));
        assertTrue(help, help.contains("Version: 1.0.0\n"));
        assertTrue(help, help.contains("java -jar this.jar <jar_file_path|classes_dir> <output_file_path>"));
    }

    @Test
    public void jarGivesMergedListing() throws Exception {
        File jar = zip(compile());
        assertListing(jar);
    }

    @Test
    public void classesFolderGivesSameListing() throws Exception {
        // The class folder itself is passed without zipping.
        assertListing(compile());
    }

    @Test
    public void missingInputIsRefused() throws Exception {
        File missing = new File(tmp.getRoot(), "missing.jar");
        try {
            // The test passes only if main throws IOException with this exact message; a normal
            // return reaches fail.
            Main.main(new String[]{missing.getPath(), new File(tmp.getRoot(), "R.txt").getPath()});
            fail("no IOException");
        } catch (IOException e) {
            assertEquals("FileNotFound: " + missing.getAbsolutePath(), e.getMessage());
        }
    }

    private void assertListing(File input) throws Exception {
        // The out/sub folders do not exist yet, so the listing is expected to be written after its
        // parent folders are created.
        File txt = new File(tmp.getRoot(), "out/sub/R.txt");
        Main.main(new String[]{input.getPath(), txt.getPath()});
        // Line endings are folded to \n so the expected text holds where the separator is \r\n.
        assertEquals(EXPECTED, new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8)
                .replace(System.lineSeparator(), "\n"));
        assertEquals(CONFLICTS, text(err));
    }

    /**
     * Needs a JDK, since getSystemJavaCompiler returns null on a runtime without a compiler.
     */
    private File compile() throws IOException {
        File src = tmp.newFolder("src");
        File classes = tmp.newFolder("classes");
        List<String> args = new ArrayList<>();
        args.add("-d");
        args.add(classes.getPath());
        for (String[] source : SOURCES) {
            File file = new File(src, source[0]);
            // Source paths include package folders, which must exist before the write.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), source[1].getBytes(StandardCharsets.UTF_8));
            args.add(file.getPath());
        }
        // A non-zero result means a source failed to compile, so the listing tests stop here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return classes;
    }

    private File zip(File folder) throws IOException {
        File jar = new File(tmp.getRoot(), "app.jar");
        Path root = folder.toPath();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
             Stream<Path> paths = Files.walk(root)) {
            for (Path p : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the class folder and use '/', so the platform
                // separator is replaced.
                zos.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                zos.write(Files.readAllBytes(p));
                zos.closeEntry();
            }
        }
        return jar;
    }

    private static String text(ByteArrayOutputStream stream) {
        return new String(stream.toByteArray(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }
}
