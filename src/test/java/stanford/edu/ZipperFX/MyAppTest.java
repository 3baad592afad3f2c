/*
 * Tests the ZipperFX submission window against a fixture assignment folder written into the
 * working directory, with the JavaFX toolkit started once for the whole class. Most tests open a
 * fresh MyApp window through onFx, type into its text fields, press its buttons and read the
 * outcome back from its labels. Controls are found by style class plus prompt or button text, so
 * tests do not depend on field order. The fixture files and the parent folder where zips land are
 * shared by all tests, so tests delete their own zip or info.txt first to avoid leftovers from
 * earlier runs.
 */
package stanford.edu.ZipperFX;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MyAppTest {

    // Surefire starts the tests in target/Karel (see pom.xml): that is the assignment folder, and
    // the zip lands in its parent.
    private static final Path work = Paths.get("").toAbsolutePath();
    /**
     * Expected zip paths are built from this folder.
     */
    private static final Path parent = work.getParent();

    @BeforeAll
    public static void setUp() throws Exception {
        // The src folder must exist before files are written into it. createDirectories and
        // writeString both succeed when the files are already there, so reruns work.
        Files.createDirectories(work.resolve("src"));
        Files.writeString(work.resolve("B.java"), "class B {}\n");
        Files.writeString(work.resolve("src/A.java"), "class A {}\n");
        Files.writeString(work.resolve("src/C.java"), "class C {}\n");
        Files.writeString(work.resolve("src/D.java"), "class D {}\n");
        // notes.txt is not a .java file, so it never appears in the contents label, but the zip
        // test still expects it in the archive.
        Files.writeString(work.resolve("notes.txt"), "notes\n");
        // startup must run before any Stage or runLater call, and it throws if called a second
        // time, so it runs once in @BeforeAll.
        Platform.startup(() -> {});
    }

    // Runs the task on the JavaFX thread and waits for its result.
    private static <T> T onFx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // The test thread blocks here for at most 30 seconds. A TimeoutException, or an
        // ExecutionException wrapping whatever the task threw, fails the calling test.
        return future.get(30, TimeUnit.SECONDS);
    }

    // Opens the program's window, as App does through Application.launch.
    private static Stage startWindow() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            new MyApp().start(stage);
            return stage;
        });
    }

    private static List<Node> nodes(Stage stage, String styleClass) {
        // lookupAll takes a CSS selector, so callers pass the class with its leading dot.
        return List.copyOf(stage.getScene().getRoot().lookupAll(styleClass));
    }

    // The text field with this prompt; the zip path field has none.
    private static TextField field(Stage stage, String prompt) {
        // prompt.equals is called on the argument, so a node with a null prompt simply fails to
        // match. If no field matches, get throws and the test fails.
        return (TextField) nodes(stage, ".text-field").stream()
                .filter(node -> prompt.equals(((TextField) node).getPromptText())).findFirst().get();
    }

    /**
     * fire runs the button's action handler on the calling thread, which is why callers wrap press
     * in onFx.
     */
    private static void press(Stage stage, String text) {
        ((Button) nodes(stage, ".button").stream()
                .filter(node -> text.equals(((Button) node).getText())).findFirst().get()).fire();
    }

    private static List<String> labels(Stage stage) {
        return nodes(stage, ".label").stream().map(node -> ((Label) node).getText()).collect(Collectors.toList());
    }

    // The status label is the one that stands in a VBox.
    private static String status(Stage stage) {
        return nodes(stage, ".label").stream().filter(node -> node.getParent() instanceof VBox)
                .map(node -> ((Label) node).getText()).findFirst().get();
    }

    @Test
    public void startShowsAssignmentFilesAndZipPath() throws Exception {
        Stage stage = startWindow();

        assertEquals("CS Bridge Assignment Submission", stage.getTitle());
        List<String> labels = labels(stage);
        assertTrue(labels.contains("Karel"), labels.toString());
        // the first three .java names in sorted path order: src/D.java is the fourth
        assertTrue(labels.contains("  contains files: B.java, A.java, C.java, ..."), labels.toString());
        // No ID has been typed yet, so the placeholder stands where the ID will go.
        assertEquals(parent.resolve("<your id>_Karel.zip").toString(), field(stage, "").getText());
        assertEquals("", status(stage));
    }

    @Test
    public void studentIdIsCheckedOnEveryChange() throws Exception {
        Stage stage = startWindow();
        TextField id = field(stage, "e.g., K0012");

        // each bad ID breaks another rule: too long, no leading letter, a non-digit, empty
        for (String bad : new String[] {"K00123", "12345", "K00a", ""}) {
            // Starting from a valid ID each round clears the status, so each bad value must raise
            // the error by itself.
            onFx(() -> { id.setText("K0012"); return null; });
            assertEquals("", status(stage));
            assertEquals(parent.resolve("K0012_Karel.zip").toString(), field(stage, "").getText());

            onFx(() -> { id.setText(bad); return null; });
            assertTrue(status(stage).startsWith("  Incorrect ID format."), bad);
        }
    }

    @Test
    public void zipFolderInsideTheAssignmentIsRecognised() throws Exception {
        MyApp app = new MyApp();
        Path link = parent.resolve("link");
        Files.deleteIfExists(link);
        // Any leftover link is deleted first because createSymbolicLink fails if the path already
        // exists.
        Files.createSymbolicLink(link, work);

        assertTrue(app.isSubDirectory(work, work));
        assertTrue(app.isSubDirectory(work, work.resolve("src")));
        // This points back into work only because work's folder is named Karel, so the check must
        // normalise "..".
        assertTrue(app.isSubDirectory(work, work.resolve("../Karel/src")));
        // link/src is expected to count as inside work, so the check must compare real locations,
        // not path text.
        assertTrue(app.isSubDirectory(work, link.resolve("src")));
        assertFalse(app.isSubDirectory(work, work.resolve("..")));
        // Karel2 starts with the same text as work's path but is a sibling folder, so the check
        // must compare path elements rather than string prefixes.
        assertFalse(app.isSubDirectory(work, parent.resolve("Karel2")));
    }

    @Test
    public void zipItUpWritesInfoAndZipsEveryFile() throws Exception {
        Path zip = parent.resolve("K0012_Karel.zip");
        Files.deleteIfExists(zip);
        Files.deleteIfExists(work.resolve("info.txt"));
        Stage stage = startWindow();

        // Taken before the press, so the written time can be compared against it with a 60 second
        // tolerance for the seconds-only format.
        long before = System.currentTimeMillis();
        onFx(() -> {
            field(stage, "Enter your full name.").setText("Ada Lovelace");
            field(stage, "e.g., K0012").setText("K0012");
            press(stage, "Zip it up!");
            return null;
        });

        assertTrue(status(stage).startsWith("Successfully zipped!"), status(stage));
        String info = Files.readString(work.resolve("info.txt"));
        String head = "student: Ada Lovelace\nID: K0012\nassignment: Karel\nstudent_submission_time: ";
        assertTrue(info.startsWith(head) && info.endsWith("\n\n"), info);
        // Dropping the head and the two trailing newlines leaves only the dd/MM/yyyy HH:mm:ss
        // stamp.
        String time = info.substring(head.length(), info.length() - 2);
        long stamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(time).getTime();
        assertTrue(Math.abs(stamp - before) < 60000, time);

        // A TreeMap sorts the names, so the check ignores the order of entries inside the archive.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // readAllBytes stops at the end of the current entry.
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        assertEquals(List.of("B.java", "info.txt", "notes.txt", "src/A.java", "src/C.java", "src/D.java"),
                List.copyOf(entries.keySet()));
        assertEquals("class A {}\n", entries.get("src/A.java"));
        // The archived info.txt must match the copy on disk exactly.
        assertEquals(info, entries.get("info.txt"));
    }

    @Test
    public void zipItUpShowsTheFirstFailure() throws Exception {
        Path zip = parent.resolve("Z0001_Karel.zip");
        Files.deleteIfExists(zip);
        Stage stage = startWindow();
        TextField name = field(stage, "Enter your full name.");
        TextField id = field(stage, "e.g., K0012");

        // the ID is checked before the empty name
        onFx(() -> { id.setText("Z00001"); press(stage, "Zip it up!"); return null; });
        assertTrue(status(stage).startsWith("  Incorrect ID format."), status(stage));

        onFx(() -> { id.setText("Z0001"); press(stage, "Zip it up!"); return null; });
        // This message is matched exactly, leading space included.
        assertEquals(" Enter your name.", status(stage));
        // Neither failed attempt may leave a zip behind.
        assertFalse(Files.exists(zip));

        // a folder where the zip file would go
        Files.createDirectory(zip);
        // With both fields valid, the write itself is what fails.
        onFx(() -> { name.setText("Ada"); press(stage, "Zip it up!"); return null; });
        assertTrue(status(stage).startsWith("Zipping files failed!"), status(stage));
        // Removed so reruns can create it again. If an assertion fails first, deleteIfExists at
        // the start of the next run removes the empty folder.
        Files.delete(zip);
    }
}
