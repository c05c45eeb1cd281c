/*
 * Tests Clear end to end by launching its main in a separate JVM with a faked OS name, a temporary
 * home folder and a stubs directory ahead of PATH, then checking what it printed and which files
 * disappeared. The entry helper lays out a cache entry for gone to watch, and gone waits because
 * removal can finish after Clear exits.
 */
package ca.ralvivio.clearcache;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClearTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs Clear's main in a child java, as its users do; returns the first line it printed. */
	private String run( String os, String url ) throws Exception {
		// A null url passes the harmless -Dnone instead, so jnlp_address stays unset in the child.
		ProcessBuilder builder = new ProcessBuilder( new String[] { System.getProperty( "java.home" ) + "/bin/java",
				"-Dos.name=" + os, "-Duser.home=" + tmp.getRoot(), url == null ? "-Dnone" : "-Djnlp_address=" + url,
				"-cp", System.getProperty( "java.class.path" ), Clear.class.getName() } );
		builder.redirectError( ProcessBuilder.Redirect.INHERIT );
		// Stubs come first on PATH, so commands the child runs by name resolve there before any
		// system copy.
		builder.environment().put( "PATH", new File( "stubs" ).getAbsolutePath() + File.pathSeparator + System.getenv( "PATH" ) );
		// Both XDG locations point at the temporary folder, so the child looks for its cache where
		// entry() writes it.
		builder.environment().put( "XDG_CACHE_HOME", tmp.getRoot().getPath() );
		builder.environment().put( "XDG_CONFIG_HOME", tmp.getRoot().getPath() );
		Process process = builder.start();
		// Only the first line is read; null means the child printed nothing.
		String line = new BufferedReader( new InputStreamReader( process.getInputStream() ) ).readLine();
		assertEquals( 0, process.waitFor() );
		return line;
	}

	private String read( File file ) throws Exception {
		return new String( Files.readAllBytes( file.toPath() ) );
	}

	/** Lays out an IcedTea-Web cache entry for http://localhost/name, as javaws would have left it. */
	private File entry( int n, String name ) throws Exception {
		File cache = new File( tmp.getRoot(), "icedtea-web/cache" );
		File file = new File( cache, n + "/http/localhost/80/" + name );
		file.getParentFile().mkdirs();
		Clear.strToFile( file.getPath(), "<jnlp/>" );
		// The colon is escaped as in a properties file.
		Clear.strToFile( file + ".info", "jnlp-path=http\\://localhost/" + name + "\n" );
		Writer writer = new FileWriter( new File( cache, "recently_used" ), true );
		writer.write( System.currentTimeMillis() + "," + n + "=" + file + "\n" );
		writer.close();
		return file;
	}

	/** Clear does not wait for javaws: waits up to 30 s for the file to go. */
	private boolean gone( File file ) throws Exception {
		// 300 polls of 100 ms give the 30 s limit.
		for ( int i = 0; i < 300 && file.exists(); i++ ) {
			Thread.sleep( 100 );
		}
		return !file.exists();
	}

	@Test
	public void uninstallsOneOnLinux() throws Exception {
		File a = entry( 1, "a.jnlp" ), b = entry( 2, "b.jnlp" );
		// Only a's entry may go; b surviving shows the uninstall is limited to the given URL.
		assertNull( run( "Linux", "http://localhost/a.jnlp" ) );
		assertTrue( gone( a ) );
		assertTrue( b.exists() );
	}

	@Test
	public void clearsAllOnMac() throws Exception {
		File a = entry( 1, "a.jnlp" );
		assertEquals( "javaws -uninstall", run( "Mac OS X", null ) );
		assertTrue( gone( a ) );
	}

	@Test
	public void writesBatchFileOnOtherOs() throws Exception {
		File bat = new File( tmp.getRoot(), ".clearcache.bat" );
		assertEquals( bat.getPath(), run( "Windows 10", "http://localhost/a.jnlp" ) );
		assertEquals( "javaws -uninstall \"http://localhost/a.jnlp\"", read( bat ) );
	}

	@Test
	public void strToFileReplacesOrFails() throws Exception {
		File file = tmp.newFile();
		assertTrue( Clear.strToFile( file.getPath(), "old content" ) );
		assertTrue( Clear.strToFile( file.getPath(), "new" ) );
		assertEquals( "new", read( file ) );
		// A missing parent folder must give false rather than an exception.
		assertFalse( Clear.strToFile( new File( tmp.getRoot(), "missing/file" ).getPath(), "new" ) );
	}
}
