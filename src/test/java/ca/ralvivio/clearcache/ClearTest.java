package ca.ralvivio.clearcache;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClearTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs Clear's main in a child java, as its users do; returns the first line it printed. */
	private String run( String os, String url ) throws Exception {
		ProcessBuilder builder = new ProcessBuilder( new String[] { System.getProperty( "java.home" ) + "/bin/java",
				"-Dos.name=" + os, "-Duser.home=" + tmp.getRoot(), url == null ? "-Dnone" : "-Djnlp_address=" + url,
				"-cp", System.getProperty( "java.class.path" ), Clear.class.getName() } );
		builder.redirectError( ProcessBuilder.Redirect.INHERIT );
		Process process = builder.start();
		String line = new BufferedReader( new InputStreamReader( process.getInputStream() ) ).readLine();
		assertEquals( 0, process.waitFor() );
		return line;
	}

	private String read( File file ) throws Exception {
		return new String( Files.readAllBytes( file.toPath() ) );
	}

	@Test
	public void writesBatchFileOnOtherOs() throws Exception {
		File bat = new File( tmp.getRoot(), ".clearcache.bat" );
		assertEquals( bat.getPath(), run( "Windows 10", "http://localhost/a.jnlp" ) );
		assertEquals( "javaws -uninstall http://localhost/a.jnlp", read( bat ) );
	}

	@Test
	public void strToFileReplacesOrFails() throws Exception {
		File file = tmp.newFile();
		assertTrue( Clear.strToFile( file.getPath(), "old content" ) );
		assertTrue( Clear.strToFile( file.getPath(), "new" ) );
		assertEquals( "new", read( file ) );
		assertFalse( Clear.strToFile( new File( tmp.getRoot(), "missing/file" ).getPath(), "new" ) );
	}
}
