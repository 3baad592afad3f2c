/*
 * Starts the JavaFX application by handing MyApp to the launcher.
 */
package stanford.edu.ZipperFX;

import javafx.application.Application;

public class App
{
    public static void main( String[] args )
    {
        Application.launch( MyApp.class );
    }
}
