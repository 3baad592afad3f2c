/*
 * Runs a JavaFX form that packs the current working directory into a zip for submission. start
 * records the working directory, lists its regular files and builds the window; populateFields
 * lays out the name, ID, assignment and target-directory controls and wires their handlers. Typing
 * an ID or browsing updates the shown zip path and the status label at once. Pressing the submit
 * button checks ID, name and location, writes info.txt into the working directory, lists the files
 * again and streams each into <id>_<assignment>.zip in the chosen directory. Fields carry entered
 * values between handlers, so populateFields must run before any verify method uses statusLabel.
 */
package stanford.edu.ZipperFX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class MyApp extends Application {

    private static Scene scene;

    /**
     * Created in populateFields and shared by every verify and message method, which overwrite its
     * text and color.
     */
    private Label statusLabel;

    /**
     * Directory the program runs in; it is both the tree that gets zipped and the source of the
     * assignment name.
     */
    private Path      absoluteWorkingPath;
    /**
     * Paths relative to the working directory, sorted, covering regular files only.
     */
    private List<Path> filePaths;

    /**
     * Absolute directory the zip is written to; starts as the working directory's parent and
     * changes only through updateZipField.
     */
    private String zipPathName;
    private String zipFullName;

    private String studentName;
    private String assignmentName;
    private String idName;

    /**
     * Stamped when submit passes validation and read by getTime, so addInfo must follow that
     * assignment.
     */
    private Date nowDate;

    /**
     * How many .java file names the assignment preview shows.
     */
    private final static int MAX_PREVIEW = 3;

    
    /**
     * The file list is built before makeDisplay because the preview label reads filePaths while
     * the form is laid out.
     */
    @Override
    public void start(Stage stage) throws IOException {
        // set the absoluteWorkingPath
        Path currentRelativePath = Paths.get("");
        absoluteWorkingPath = currentRelativePath.toAbsolutePath();
        // collect all files
        collectFiles();

        makeDisplay(stage);
    }

    public static void main(String[] args) throws IOException {
        launch();
    }

    
    // collects all regular files below the working directory; called again before zipping so the list is up to date
    private void collectFiles() {
        try {
            // Walking the relative empty path yields paths relative to the working directory, such
            // as src/Foo.java. These paths, with '/' as separator, are later used as zip entry names.
            filePaths = Files.walk(Paths.get("")).filter(MyApp::keepFile).collect(Collectors.toList());
            // Path ordering gives a stable order for both the preview and the zip entries.
            Collections.sort(filePaths);
        } catch (IOException e) {
            // On failure the error is printed and filePaths keeps whatever list it held before.
            e.printStackTrace();
        }
    }
    /**
     * Directories are dropped; their names still appear in the zip as prefixes of the file entry
     * names.
     */
    private static boolean keepFile(Path path) { return Files.isRegularFile(path); }

    /**
     * Takes the first MAX_PREVIEW .java names in sorted path order and always appends ", ...".
     * With A.java, B.java, C.java and D.java it gives "  contains files: A.java, B.java, C.java,
     * ..."; with no .java files it gives "  contains files: , ...".
     */
    private String getAssignmentPreview() {
        List<String> javaFiles = new ArrayList<>();
        int countdown = MAX_PREVIEW;
        for (Path path : filePaths) {
            if (countdown == 0) {
                break;
            }
            String fileName = path.getFileName().toString();
            if (fileName.endsWith(".java")) {
                javaFiles.add(fileName);
                countdown--;
            }
        }
        return "  contains files: " + String.join(", ", javaFiles) + ", ...";
    }


    private String getZipName() {
        return getZipName(idName);
    }
    /**
     * Uses the given ID text, so the display can show a placeholder; ID K0012 and assignment
     * Hangman give K0012_Hangman.zip.
     */
    private String getZipName(String idDisplay) {
        String zipName = String.format("%s_%s.zip", idDisplay, assignmentName);
        return zipName;
    }

    /**
     * Rejects a target that is the working directory or lies inside it; a path that cannot be made
     * canonical also counts as invalid.
     */
    private boolean validZipLocation() {
        try {
            return !isSubDirectory(absoluteWorkingPath, Paths.get(zipPathName));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null dir, which the chooser returns on cancel, keeps the previous directory. With an empty
     * ID and zipPathName /home/u the field shows /home/u/<your id>_Hangman.zip.
     */
    private void updateZipField(TextField zipField, File dir) {
        if (dir != null) {
            zipPathName = dir.getAbsolutePath();
        }
        String idDisplay = idName != null && !idName.isEmpty() ? idName : "<your id>";
        String zipDisplay = Paths.get(zipPathName, getZipName(idDisplay)).toString();
        zipField.setText(zipDisplay);
    }

    public boolean isSubDirectory(Path base, Path child) throws IOException {
      return isSubDirectory(base.toFile(), child.toFile());
    }
    /**
     * Canonical forms resolve ".." and symbolic links before comparing, then the loop climbs
     * child's parents. With base /home/u/Hangman, child /home/u/Hangman/out reaches base after one
     * step and gives true, and child equal to base also gives true; child /home/u climbs to /home
     * and then / and gives false.
     */
    public boolean isSubDirectory(File base, File child) throws IOException {
      base = base.getCanonicalFile();
      child = child.getCanonicalFile();

      File parentFile = child;
      while (parentFile != null) {
        if (base.equals(parentFile)) {
          return true;
        }
        parentFile = parentFile.getParentFile();
      }
      return false;
    }


    // Writes student, ID, assignment and a time stamp into info.txt in the working directory
    private void addInfo() throws IOException {
        // The values come from the fields read in the submit handler, so this runs only after they
        // are set.
        String infoText = "";
        infoText += "student: " + studentName + "\n";
        infoText += "ID: " + idName + "\n";
        infoText += "assignment: " + assignmentName + "\n";
        infoText += getTime();

        // Any existing info.txt is overwritten. If it cannot be written, the error is passed on
        // and nothing is zipped.
        Path filePath = absoluteWorkingPath.resolve("info.txt");
        try (PrintWriter out = new PrintWriter(filePath.toString())) {
            out.println(infoText);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        // Because info.txt sits in the working directory, listing the files again puts it into the
        // zip.
        collectFiles(); // files might have changed!
    }
    private String getTime() {
        // Day, month, 24-hour time, in the default time zone.
        String nowDateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(this.nowDate);
        String timeText = "";
        timeText += "student_submission_time: " + nowDateString + "\n";
        return timeText;
    }

    /**
     * Entries are read through the relative paths in filePaths, which resolve against the process
     * working directory.
     */
    private void zipFiles(Label statusLabel) throws IOException {
        zipFullName = Paths.get(zipPathName, getZipName()).toString();
        // An existing archive with the same name is replaced.
        // Closing the zip stream writes the archive's central directory. Without it the file is
        // not a readable zip. The streams are closed even when a file cannot be read.
        try (FileOutputStream fos = new FileOutputStream(zipFullName);
             ZipOutputStream zipOut = new ZipOutputStream(fos)) {
            for (Path path : filePaths) {
                File fileToZip = path.toFile();
                try (FileInputStream fis = new FileInputStream(fileToZip)) {
                    // Zip entry names always use '/', whatever the platform's separator.
                    ZipEntry zipEntry = new ZipEntry(fileToZip.toString().replace(File.separatorChar, '/'));
                    zipOut.putNextEntry(zipEntry);

                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    byte[] bytes = new byte[1024];
                    int length;
                    while((length = fis.read(bytes)) >= 0) {
                        zipOut.write(bytes, 0, length);
                    }
                }
            }
        }
    }
    /**
     * Red text for a failed zip.
     */
    private void zipErrorMessage(Label statusLabel) {
        statusLabel.setTextFill(Color.web("#cc0000"));
        statusLabel.setText("Zipping files failed! Try manually zipping and submitting to:");
    }
    /**
     * Blue text for a zip that succeeded.
     */
    private void zipSuccessMessage(Label statusLabel) {
        statusLabel.setTextFill(Color.web("0000cc"));
        statusLabel.setText("Successfully zipped! Next step: UPLOAD to the website!");
    }


    // Configure the directory chooser on the intial directory (usually absoluteWorkingPath parent)
    private void configureDirectoryChooser(DirectoryChooser directoryChooser) { 
        directoryChooser.setTitle("Select Some Directories");                  
        // The directory chooser should default to the assignment's parent / student space
        directoryChooser.setInitialDirectory( new File(zipPathName) );
    }

    private void makeDisplay(Stage primaryStage) {
        primaryStage.setTitle("CS Bridge Assignment Submission");

        GridPane grid = populateFields(primaryStage);

        Scene scene = new Scene(new Group());
        BorderPane border = new BorderPane();

        scene.setRoot(border);
        border.setCenter(grid);
        // The stylesheet is looked up on the class path next to MyApp's package.
        String style = this.getClass().getResource("css/program.css").toExternalForm();
        scene.getStylesheets().add(style);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    private GridPane populateFields(Stage primaryStage) {
        GridPane grid = new GridPane();
        grid.setPadding(new Insets(10, 10, 10, 10));
        grid.setVgap(5);
        grid.setHgap(5);

        // Running row index; each control block advances it so the blocks stack vertically.
        int row = 0;

        // Introductory text
        Label introLabel = new Label("AFTER you are done for the day...");
        introLabel.setFont(Font.font("Arial", 17));
        Label introLabel2 = new Label("This program zips all of your files up for submission.\nMake sure to finish all work before submitting!");
        GridPane.setConstraints(introLabel, 0, row, 2, row+1);
        grid.getChildren().add(introLabel);
        row++;
        GridPane.setConstraints(introLabel2, 0, row, 2, row+1);
        grid.getChildren().add(introLabel2);
        row += 4;

        // Name
        Label nameLabel = new Label("Name:");
        GridPane.setConstraints(nameLabel, 0, row);
        grid.getChildren().add(nameLabel);

        TextField nameField = new TextField();
        nameField.setPromptText("Enter your full name.");
        nameField.setPrefColumnCount(5);
        GridPane.setConstraints(nameField, 1, row);
        grid.getChildren().add(nameField);
        row++;

        // StudentID
        Label idLabel = new Label("Student ID:");
        GridPane.setConstraints(idLabel, 0, row);
        grid.getChildren().add(idLabel);

        TextField idField = new TextField();
        idField.setPromptText("e.g., K0012");
        GridPane.setConstraints(idField, 1, row);
        grid.getChildren().add(idField);
        row++;

        // Empty box spanning two rows that adds space between the ID row and the assignment row.
        VBox vbox = new VBox(400);
        GridPane.setConstraints(vbox, 0, row, 2, 2);
        grid.getChildren().add(vbox);
        row += 2;

        // Assignment
        Label assignmentLabel = new Label("Assignment:");
        GridPane.setConstraints(assignmentLabel, 0, row);
        grid.getChildren().add(assignmentLabel);
        // The last name component of the working directory, e.g. Hangman for /home/u/Hangman. It
        // must be set before updateZipField below, which builds the zip name from it.
        assignmentName = absoluteWorkingPath.getFileName().toString();
        Label assignmentField = new Label(assignmentName);
        GridPane.setConstraints(assignmentField, 1, row);
        grid.getChildren().add(assignmentField);
        row++;

        Label assignmentPreview = new Label();
        assignmentPreview.setText( getAssignmentPreview() );
        GridPane.setConstraints(assignmentPreview, 0, row);
        GridPane.setColumnSpan(assignmentPreview, 2);
        grid.getChildren().add(assignmentPreview);
        row++;

        // Zip file
        Label zipLabel = new Label("Choose the directory to save your project zip:");
        GridPane.setConstraints(zipLabel, 0, row);
        grid.getChildren().add(zipLabel);
        Button browse = new Button("Browse");
        GridPane.setConstraints(browse, 1, row);
        grid.getChildren().add(browse);
        row++;

        TextField zipField = new TextField();
        updateZipField(zipField, absoluteWorkingPath.getParent().toFile());
        // The path can therefore change only through the Browse button.
        zipField.setDisable(true); // disallow the user from typing in value
        GridPane.setConstraints(zipField, 0, row);
        GridPane.setColumnSpan(zipField, 2);
        grid.getChildren().add(zipField);
        row++;

        final DirectoryChooser directoryChooser = new DirectoryChooser();
        configureDirectoryChooser(directoryChooser);

        // Submit button
        Button submit = new Button("Zip it up!");
        GridPane.setConstraints(submit, 0, row);
        grid.getChildren().add(submit);
        row++;

        // Status label
        statusLabel = new Label();
        statusLabel.setTextFill(Color.web("cc0000"));

        // Ensure status label expands to correct size
        VBox vbox2 = new VBox(400);
        VBox.setVgrow(statusLabel, Priority.ALWAYS);
        vbox2.getChildren().add(statusLabel);
        GridPane.setConstraints(vbox2, 0, row, 2, 10);
        GridPane.setColumnSpan(vbox2, 2);
        grid.getChildren().add(vbox2);


        // Event Handling
        idField.textProperty().addListener((observable, oldValue, newValue) -> {
            idName = idField.getText();
            updateZipField(zipField, null);
            verifyId();
        });

        browse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                File dir = directoryChooser.showDialog(primaryStage);

                // The chosen directory is checked at once, so a bad choice shows its message
                // before submit.
                updateZipField(zipField, dir);
                verifyZipLocation();
            }
        });
        submit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                // The name and ID are read again here because the name field has no listener.
                studentName = nameField.getText();
                idName = idField.getText();

                // The time stamp is taken only after the checks pass, just before info.txt is
                // written.
                if (verifyInformation()) {
                    nowDate = new Date(System.currentTimeMillis());
                    try {
                        // Any IOException from writing info.txt or from opening, reading or
                        // writing the zip ends in the error message. Files already added are not
                        // rolled back.
                        addInfo();
                        zipFiles(statusLabel);
                        zipSuccessMessage(statusLabel);
                    } catch (IOException e1) {
                        zipErrorMessage(statusLabel);
                    }
                }
            }
        });

        return grid;
    }

    private boolean verifyInformation() {
        // The && stops at the first failing check, so only that check's message stays on the
        // label; each check that passes clears the label first.
        if (verifyId() && verifyName() && verifyZipLocation()) {
            return true;
        } 
        return false;
    }

    private boolean verifyId() {
        if (!validId()) {
            statusLabel.setTextFill(Color.web("#cc0000"));
            statusLabel.setText("  Incorrect ID format. Should be something like: K0012.\n  Ask your Section Leader if you don't remember your ID!");
            return false;
        }
        statusLabel.setText("");
        return true;
    }
    /**
     * K0012 passes: five characters, a leading letter, and 0012 has no non-digit. K passes because
     * its tail is empty, 12345 fails on the first character, and KA12 fails because A is not a
     * digit. Character.isLetter also accepts letters outside ASCII.
     */
    private boolean validId() {
        // a letter followed by at most four digits
        if (idName == null) {
            return false;
        } else if (idName.isEmpty()) {
            return false;
        } else if (idName.length() > 5) {
            return false;
        } else if (!Character.isLetter( idName.charAt(0))) {
            return false;
        }
        // find reports any non-digit anywhere in the part after the first character.
        Pattern p = Pattern.compile("[^0-9]");
        boolean nonNumeric = p.matcher(idName.substring(1)).find();
        return !nonNumeric;
    }


    private boolean verifyName() {
        if (!validName()) {
            statusLabel.setTextFill(Color.web("#cc0000"));
            statusLabel.setText(" Enter your name.");
            return false;
        }
        statusLabel.setText("");
        return true;
    }
    private boolean validName() {
        // Only an empty name fails; a name made of spaces passes.
        return !studentName.isEmpty();
    }

    /**
     * Called both after browsing and on submit, with the same message and clearing rules as the
     * other checks.
     */
    private boolean verifyZipLocation() {
        if (!validZipLocation()) {
            statusLabel.setTextFill(Color.web("#cc0000"));
            statusLabel.setText(" Please select a directory other than the one you are zipping.");
            return false;
        }
        statusLabel.setText("");
        return true;
    }
}
