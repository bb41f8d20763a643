/*
 * Runs StarJar.main end to end on real files under target/sjt and checks the resulting jar through
 * java.util.zip. Each test builds a fresh folder with dir, writes its inputs with write or jar,
 * calls run, and reads the output back with entries. The arguments are always the output jar, a
 * manifest file or "-", the filter file, a separator, and then one or more inputs. Expected
 * digests are computed independently with MessageDigest and Base64.
 */
package valnotia.starjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Jobs of StarJar, run through main on files under target/sjt */
public class StarJarTest {

	/** leeres Testverzeichnis target/sjt/<name> */
	private static String dir( String p_name ) {
		// Deleting first keeps files from an earlier run out of this run's outputs, so the exact
		// entry counts asserted below stay valid.
		File actDir = new File( "target/sjt/"+p_name );
		delete( actDir );
		actDir.mkdirs();
		return actDir.getPath();
	}

	private static void delete( File p_file ) {
		// Children are deleted before their folder because File.delete fails on a folder that is
		// not empty; listFiles returns null for a plain file, which ends the recursion.
		File actFiles[] = p_file.listFiles();
		if (actFiles!=null) for (int i=0;i<actFiles.length;i++) delete( actFiles[i] );
		p_file.delete();
	}

	private static String write( String p_name, String p_content ) throws Exception {
		// Parent folders are created so callers can write nested paths like dir/sub/b.txt in one
		// call.
		new File( p_name ).getParentFile().mkdirs();
		Files.write( new File( p_name ).toPath(), p_content.getBytes( "UTF-8" ) );
		return p_name;
	}

	/** Jar mit Paaren aus Eintragsname und Inhalt */
	private static String jar( String p_name, String... p_entries ) throws Exception {
		ZipOutputStream actOutput = new ZipOutputStream( new FileOutputStream( p_name ) );
		// Arguments are read in name/content pairs, so an odd count would throw at p_entries[i+1].
		for (int i=0;i<p_entries.length;i+=2) {
			actOutput.putNextEntry( new ZipEntry( p_entries[i] ) );
			actOutput.write( p_entries[i+1].getBytes( "UTF-8" ) );
		}
		actOutput.close();
		return p_name;
	}

	/** ruft StarJar.main und liefert, was es ausgibt */
	private static String run( String... p_args ) {
		PrintStream actOut = System.out;
		ByteArrayOutputStream actBuffer = new ByteArrayOutputStream();
		// main prints to System.out, so output is captured here; finally restores the real stream
		// even if main throws.
		System.setOut( new PrintStream( actBuffer ) );
		try {
			StarJar.main( p_args );
		} finally {
			System.setOut( actOut );
		}
		return actBuffer.toString();
	}

	/** Eintragsname -> Inhalt */
	private static Hashtable entries( String p_jar ) throws Exception {
		// Maps each entry name to its content decoded as UTF-8, letting tests compare text and
		// count entries with size().
		Hashtable actEntries = new Hashtable();
		ZipFile actZip = new ZipFile( p_jar );
		Enumeration actEnum = actZip.entries();
		while (actEnum.hasMoreElements()) {
			ZipEntry actEntry = (ZipEntry)actEnum.nextElement();
			actEntries.put( actEntry.getName(), new String( actZip.getInputStream( actEntry ).readAllBytes(), "UTF-8" ) );
		}
		actZip.close();
		return actEntries;
	}

	private static String digest( String p_algorithm, String p_content ) throws Exception {
		return Base64.getEncoder().encodeToString( MessageDigest.getInstance( p_algorithm ).digest( p_content.getBytes( "UTF-8" ) ) );
	}

	@Test
	public void packsTreeSingleFileAndWorkingDirectoryFile() throws Exception {
		String actDir = dir( "tree" );
		write( actDir+"/dir/a.txt", "A" );
		write( actDir+"/dir/sub/b.txt", "B" );
		String actAbsolute = new File( write( actDir+"/abs/c.txt", "C" ) ).getParentFile().getAbsolutePath();
		String actUp = "../"+new File( "" ).getAbsoluteFile().getName()+"/"+write( actDir+"/up.txt", "U" );
		// Here "-" means no manifest file, the filter is empty and " " is the separator; the
		// inputs are a folder, a single file, a working-directory file, an absolute folder, and a
		// path that climbs out of the working directory and back in.
		run( actDir+"/out.jar", "-", write( actDir+"/filter", "" ), " ", actDir+"/dir", write( actDir+"/single.txt", "S" ), "pom.xml", actAbsolute, actUp );
		Hashtable actEntries = entries( actDir+"/out.jar" );
		assertEquals( "C", actEntries.get( actAbsolute+"/c.txt" ) );
		assertEquals( "U", actEntries.get( actUp ) );
		assertEquals( "A", actEntries.get( actDir+"/dir/a.txt" ) );
		assertEquals( "B", actEntries.get( actDir+"/dir/sub/b.txt" ) );
		assertEquals( "S", actEntries.get( actDir+"/single.txt" ) );
		assertEquals( new String( Files.readAllBytes( new File( "pom.xml" ).toPath() ), "UTF-8" ), actEntries.get( "pom.xml" ) );
		assertEquals( "Manifest-Version: 1.0\n\n", actEntries.get( "META-INF/MANIFEST.MF" ) );
		// Seven entries: a.txt, b.txt, single.txt, pom.xml, c.txt, up.txt and the generated
		// manifest.
		assertEquals( 7, actEntries.size() );
	}

	@Test
	public void splitsOneArgumentByOtherSeparator() throws Exception {
		String actDir = dir( "separator" );
		write( actDir+"/a.txt", "A" );
		write( actDir+"/dir/b.txt", "B" );
		// With ";" as separator, the single argument "a.txt;dir" yields two inputs.
		run( actDir+"/out.jar", "-", write( actDir+"/filter", "" ), ";", actDir+"/a.txt;"+actDir+"/dir" );
		Hashtable actEntries = entries( actDir+"/out.jar" );
		assertEquals( "A", actEntries.get( actDir+"/a.txt" ) );
		assertEquals( "B", actEntries.get( actDir+"/dir/b.txt" ) );
	}

	@Test
	public void copiesEntriesOfJar() throws Exception {
		String actDir = dir( "jar" );
		jar( actDir+"/in.jar", "org/x/A.class", "AAA", "res/r.txt", "R" );
		// A jar given as input is unpacked: its entries keep their own names, so 2 entries plus
		// the manifest gives 3.
		run( actDir+"/out.jar", "-", write( actDir+"/filter", "" ), " ", actDir+"/in.jar" );
		Hashtable actEntries = entries( actDir+"/out.jar" );
		assertEquals( "AAA", actEntries.get( "org/x/A.class" ) );
		assertEquals( "R", actEntries.get( "res/r.txt" ) );
		assertEquals( 3, actEntries.size() );
	}

	@Test
	public void laterFilterLinesOverrideEarlierOnes() throws Exception {
		String actDir = dir( "filter" );
		write( actDir+"/dir/a.txt", "A" );
		write( actDir+"/dir/keep/k.txt", "K" );
		jar( actDir+"/in.jar", "org/A.class", "A", "org/B.class", "B", "res/r.txt", "R" );
		write( actDir+"/filter", "- .* .*\\.txt\n+ .*/keep k\\.txt\nno filter line\n- org/ .*\n+ ( .*\n+ org/ A\\.class\n" );
		run( actDir+"/out.jar", "-", actDir+"/filter", " ", actDir+"/dir", actDir+"/in.jar" );
		Hashtable actEntries = entries( actDir+"/out.jar" );
		assertEquals( "[META-INF/MANIFEST.MF, org/A.class, "+actDir+"/dir/keep/k.txt]",
			new TreeSet( actEntries.keySet() ).toString() );
	}

	@Test
	public void writesManifestSectionsWithDigests() throws Exception {
		String actDir = dir( "manifest" );
		write( actDir+"/dir/a.txt", "hello" );
		write( actDir+"/dir/b.txt", "other" );
		jar( actDir+"/in.jar", "org/A.class", "AAA" );
		// Sections are keyed by Name lines matching entry names; the non-ASCII value checks that
		// the manifest text survives UTF-8 round trips.
		write( actDir+"/manifest", "Name: "+actDir+"/dir/a.txt\nX-Kind: text\nX-Vendor: M\u00fcller\n\nName: org/A.class\nJava-Bean: True\n" );
		run( actDir+"/out.jar", actDir+"/manifest", write( actDir+"/filter", "" ), " ", actDir+"/dir/a.txt", actDir+"/dir/b.txt", actDir+"/in.jar" );
		// Each named section keeps its own attributes and gains Digest-Algorithms plus Base64 SHA
		// and MD5 digests of the entry content; b.txt has no section and gets none.
		assertEquals( "Manifest-Version: 1.0\n\n"
			+"Name: "+actDir+"/dir/a.txt\nX-Kind: text\nX-Vendor: M\u00fcller\nDigest-Algorithms: SHA MD5\n"
			+"SHA-Digest: "+digest( "SHA", "hello" )+"\nMD5-Digest: "+digest( "MD5", "hello" )+"\n\n"
			+"Name: org/A.class\nJava-Bean: True\nDigest-Algorithms: SHA MD5\n"
			+"SHA-Digest: "+digest( "SHA", "AAA" )+"\nMD5-Digest: "+digest( "MD5", "AAA" )+"\n\n",
			entries( actDir+"/out.jar" ).get( "META-INF/MANIFEST.MF" ) );
	}

	@Test
	public void packsFolderGivenTwiceOnce() throws Exception {
		String actDir = dir( "twice" );
		write( actDir+"/dir/a.txt", "A" );
		write( actDir+"/manifest", "Name: "+actDir+"/dir/a.txt\nX-Kind: text\n" );
		// "dir" and "./dir" name the same folder; equal first and last positions of "Name: " show
		// a.txt got only one section.
		run( actDir+"/out.jar", actDir+"/manifest", write( actDir+"/filter", "" ), " ", actDir+"/dir", "./"+actDir+"/dir" );
		String actManifest = (String)entries( actDir+"/out.jar" ).get( "META-INF/MANIFEST.MF" );
		assertEquals( actManifest.indexOf( "Name: " ), actManifest.lastIndexOf( "Name: " ) );
	}

	@Test
	public void fewerThanFiveArgumentsPrintUsage() throws Exception {
		String actDir = dir( "usage" );
		// Four arguments are one short, so main prints usage and writes no jar.
		assertTrue( run( actDir+"/out.jar", "-", actDir+"/filter", " " ).startsWith( "Usage" ) );
		assertFalse( new File( actDir+"/out.jar" ).exists() );
	}

	@Test
	public void missingInputIsNamedWithItsFolder() throws Exception {
		String actDir = dir( "missing" );
		String actOut = run( actDir+"/out.jar", "-", write( actDir+"/filter", "" ), " ", actDir+"/none.txt" );
		// The message joins folder and file name with the platform separator rather than repeating
		// the argument as typed.
		assertTrue( actOut.contains( "Datei "+actDir+File.separator+"none.txt nicht gefunden." ) );
	}

	@Test
	public void oddPatternCountNamesLineAndKeepsEarlierLines() throws Exception {
		String actDir = dir( "syntax" );
		write( actDir+"/a.txt", "A" );
		write( actDir+"/b.txt", "B" );
		String actOut = run( actDir+"/out.jar", "-", write( actDir+"/filter", "- .* a\\.txt\n- .* b\\.txt x\n" ), " ", actDir+"/a.txt", actDir+"/b.txt" );
		assertTrue( actOut.contains( "Zeile 2: zu wenig Parameter" ) );
		Hashtable actEntries = entries( actDir+"/out.jar" );
		assertNull( actEntries.get( actDir+"/a.txt" ) );
		assertEquals( "B", actEntries.get( actDir+"/b.txt" ) );
	}

	@Test
	public void everyPairOnLineFiltersAndLoneSignIsSkipped() throws Exception {
		String actDir = dir( "pairs" );
		write( actDir+"/dir/a.txt", "A" );
		write( actDir+"/dir/b.bak", "B" );
		write( actDir+"/dir/c.txt~", "C" );
		// One line holds two path/filename pairs, excluding .bak and ~ files; the bare "-" line
		// does not stop the run, leaving a.txt and the manifest.
		run( actDir+"/out.jar", "-", write( actDir+"/filter", "- .* .*\\.bak .* .*~\n-\n" ), " ", actDir+"/dir" );
		Hashtable actEntries = entries( actDir+"/out.jar" );
		assertEquals( "A", actEntries.get( actDir+"/dir/a.txt" ) );
		assertEquals( 2, actEntries.size() );
	}

}
