/*
 * Runs the Java Web Start uninstall command, for the address in the jnlp_address system property
 * if set, then exits the JVM. On Mac or Linux the command is executed directly; on any other
 * system it is written to a batch file by strToFile, run, then deleted.
 */
package ca.ralvivio.clearcache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Clear {

	private static final String separator = System.getProperty( "file.separator" );
	private static final boolean onMac = System.getProperty( "os.name" ).toLowerCase().indexOf( "mac" ) > -1;
	private static final boolean onWin = System.getProperty( "os.name" ).toLowerCase().indexOf( "windows" ) > -1;
	private static final boolean onLin = System.getProperty( "os.name" ).toLowerCase().indexOf( "linux" ) > -1;

	private static String url = "";
	
	public static void main(String[] args) {
		url = System.getProperty( "jnlp_address" );
		actionRun();
	}
	
	protected static void actionRun() {
		try {
			String cmdExe = null;

			if ( onMac ) {
				// A null property drops the argument; otherwise "javaws -uninstall" plus a space
				// and the address.
				cmdExe = "javaws -uninstall" + ( url == null ? "" : " " + url );
				Runtime runtime = Runtime.getRuntime();
				System.out.println( cmdExe );
				runtime.exec( cmdExe );
				// The started process is not waited on; the sleep gives it time before
				// System.exit.
				Thread.sleep( 2000 );
			} else if ( onLin ) {
				Runtime runtime = Runtime.getRuntime();
	    		runtime.exec( "javaws -uninstall" + ( url == null ? "" : " " + url ) );
	    		Thread.sleep( 500 );
			} else {
	    		// write to a file in the windows batch file format
	    		cmdExe = System.getProperty( "user.home" ) + separator + ".clearcache.bat";
	    		// Percent signs are doubled for the batch format, and quotes keep the address one
	    		// argument.
	    		if ( strToFile( cmdExe, "javaws -uninstall" + ( url == null ? "" : " \"" + url.replace( "%", "%%" ) + "\"" ) ) ) {
	    			Runtime runtime = Runtime.getRuntime();
	    			System.out.println( cmdExe );
	        		runtime.exec( new String[] { cmdExe } );
	        		Thread.sleep( 500 );
	        		// Deleted after a fixed pause, not after the batch finishes.
	        		new File( cmdExe ).delete();
	    		}
			}
		} catch ( Throwable ex ) {
			ex.printStackTrace();
		}
		Thread.yield();
		// Exits with status 0 even when an exception was caught.
		System.exit( 0 );
	}

	public static boolean strToFile(String path, String content){
		if ( new File( path ).exists() ){
			new File( path ).delete();
		}
		try {
			Writer writer = new FileWriter( path );
			writer.write( content, 0 , content.length() );
			writer.flush();
			writer.close();
			return true;
		}
		catch( IOException ioProblem ){
			ioProblem.printStackTrace();
			// False makes actionRun skip running the batch file.
			return false;
		}
	}
}
