package valnotia.starjar;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Aufruf : java valnotia.starjar.StarJar <jarfile> <manifestfile>|- <filterfile> <fileseparator> <files...>
 * Argumente : jarfile       Name der jar-Zieldatei
 *             manifestfile  Name einer Datei mit Abschnitten 'Name: <Eintrag>', deren Inhalt
 *                           in das generierte MANIFEST.MF uebernommen wird ('-' fuer keine)
 *             filterfile    Name einer Datei mit der Filterkonfiguration
 *             fileseparator Trennzeichen, das zum Auffaechern der Dateiliste verwendet wird
 *             files         Dateien und Verzeichnisse, die uebernommen werden sollen
 *
 * Verzeichnisse werden rekursiv durchlaufen, JarDateien werden mit ihrem Inhalt uebernommen.
 *
 * Filterdateien haben einen einfachen Aufbau :
 *     +/-  Pfadmuster  Dateimuster
 *
 * '+' bedeutet Aufnahme in das Archiv
 * '-' bedeutet Ausschluss
 * Zeilen, die nicht mit '+' oder '-' beginnen, werden ignoriert.
 *
 * Muster sind Perl5-kompatible regulaere Ausdruecke.
 *
 * Alle Filterzeilen wirken hintereinander, die letzte passende Zeile entscheidet.
 */
public class StarJar {

	/**
	 * Keyed by the bare file name, so jars of the same name in different directories share one
	 * ZipFile entry.
	 */
	protected static Hashtable m_jarFiles = new Hashtable();

	/** im Cache wird die ZipFile-Instanz der letzten Dateien gespeichert */
	protected static ZipFile getJarFile( File p_jarFile ) throws ZipException, IOException {
		ZipFile actFile = null;
		if (m_jarFiles.containsKey(p_jarFile.getName())) {
			actFile = (ZipFile)m_jarFiles.get( p_jarFile.getName() );
		} else {
			actFile = new ZipFile( p_jarFile );
			m_jarFiles.put( p_jarFile.getName(), actFile );
		}
		return actFile;
	}

	/** im Cache wird die ZipFile-Instanz der letzten Dateien gespeichert */
	protected static ZipFile getJarFile( String p_jarFile ) throws ZipException, IOException {
		return getJarFile( new File( p_jarFile ) );
	}

	/** Laden der Filterkonfiguration */
	public void importFilter( Vector p_filters, InputStreamReader p_filterFile ) throws FilterSyntaxException {
		LineNumberReader lineNumReader = new LineNumberReader( p_filterFile );
		try {
			String actLine = null;
			while ((actLine = lineNumReader.readLine()) != null) {
				// Zeile mit Tokenizer auffaechern
				StringTokenizer tokenizer = new StringTokenizer( actLine );
				// Blank lines are skipped.
				if (tokenizer.countTokens() <= 0) continue;
				// erstes Token MUSS ein '+' oder ein '-' sein, sonst wird die Zeile ignoriert
				String token = tokenizer.nextToken();
				if (!token.equals("+") && !token.equals("-")) continue;
				// es MUESSEN immer Paare auftreten ...
				if ((tokenizer.countTokens() % 2) != 0) {
					lineNumReader.close();
					throw new FilterSyntaxException( "Zeile "+lineNumReader.getLineNumber()+
					": zu wenig Parameter" );
				}
				// Each pattern pair on the line becomes one filter with the line's '+'/'-'; a lone
				// '+' or '-' adds none.
				while (tokenizer.hasMoreTokens())
					p_filters.addElement(new FilterElement( token.equals("+") , tokenizer.nextToken(), tokenizer.nextToken() ));
			}
			lineNumReader.close();
		} catch (IOException ie) {
			System.out.println( "Fehler beim Parsen der Filter "+p_filterFile );
			ie.printStackTrace();
		}
	}

	/** Filter auf die Dateiliste anwenden */
	public void filterFileList( Vector p_fileList, Vector p_filters ) {
		Enumeration	actFile = p_fileList.elements();
		PatternCompiler fileCompiler = new Perl5Compiler();
		PatternMatcher fileMatcher = new Perl5Matcher();
		Pattern pathMatch;
		Pattern fileMatch;
		while (actFile.hasMoreElements()) {
			FileListElement fileElement = (FileListElement)actFile.nextElement();
			Enumeration actFilter = p_filters.elements();
			pathMatch = null;
			fileMatch = null;
			while (actFilter.hasMoreElements()) {
				// Filterzeile holen
				FilterElement filterElement = (FilterElement)actFilter.nextElement();
				// und die Pattern (Pfad und Dateiname) compilieren
				try {
					pathMatch = fileCompiler.compile(filterElement.getPathPattern());
					fileMatch = fileCompiler.compile(filterElement.getFilenamePattern());
				} catch (MalformedPatternException pe) {
					System.out.println( "Fehler im Pattern\n"+pe );
					continue; // ein Filter mit fehlerhaftem Muster wird uebergangen
				}
				String path = null;

				String filename = null;
				// und jetzt Datei gegen das Pattern laufen lassen
				// wenn sie in einer Jarfile liegt, werden Pfad und Dateiname
				// aus dem Eintragsnamen im Archiv bestimmt
				if (fileElement.isInJarFile()) {
					String jarFilename = fileElement.getFilename();
					// A forward slash is checked first; a backslash splits the name only when it
					// contains no forward slash.
					if (jarFilename.lastIndexOf("/")!=-1)
						filename = jarFilename.substring( jarFilename.lastIndexOf("/")+1 );
					else if (jarFilename.lastIndexOf("\\")!=-1)
						filename = jarFilename.substring( jarFilename.lastIndexOf("\\")+1 );
					else
						filename = jarFilename;
					// The path is everything before the last occurrence of the name, keeping the
					// trailing separator; e.g. "org/x/A.class" gives filename "A.class" and path
					// "org/x/".
					path = jarFilename.substring( 0, jarFilename.lastIndexOf(filename) );
				} else {
					path = fileElement.getPath();
					filename = fileElement.getFilename();
				}
				// The last filter line that matches both path and name sets the flag, so later
				// lines override earlier ones. matches() requires each pattern to cover the whole
				// string, not just a part of it.
				if (fileMatcher.matches(path, pathMatch) && fileMatcher.matches(filename, fileMatch)) {
					// nun Ein- bzw. Ausschliessen ?
					fileElement.setInclude( filterElement.isInclude() );
				}
			}
		}
	}

	/** Verzeichnisse parsen (JarDateien und Verzeichnisse werden expandiert) */
	public void parseDirectoryTree(final Vector p_fileList, final File p_dir) throws IOException {
		if (!p_dir.isDirectory()) {
			if (p_dir.isFile() && p_dir.getName().endsWith(".jar")) {
				parseJarFile( p_fileList, p_dir );
			} else {
			    String path = "";
				if (p_dir.getPath().lastIndexOf(File.separator)!=-1) {
					path = p_dir.getPath().substring( 0, p_dir.getPath().lastIndexOf(File.separator) );
					// Strips a leading "./", so "./classes" becomes "classes"; absolute paths and paths
					// such as "../x" stay as they are.
					if (path.startsWith("."+File.separator)) path=path.substring(2);
	                p_fileList.addElement( new FileListElement( path, p_dir.getName(), p_dir.length(), true, null, null, null, false ) );
			    } else {
			    	p_fileList.addElement( new FileListElement( "", p_dir.getName(), p_dir.length(), true, null, null, null, false ) );
			    }
			}
		} else {
			String dirlist[] = p_dir.list();
			for (int i=0;i<dirlist.length;i++) {
				File actFile = new File( p_dir, dirlist[i] );
				if (actFile.isDirectory()) {
					parseDirectoryTree( p_fileList, actFile );
				} else if (dirlist[i].endsWith(".jar")) {
					parseJarFile( p_fileList, actFile );
				} else {
			    	String path = "";
					if (actFile.getPath().lastIndexOf(File.separator)!=-1) {
						path = actFile.getPath().substring( 0, actFile.getPath().lastIndexOf(File.separator) );
						if (path.startsWith("."+File.separator)) path=path.substring(2);
	                    p_fileList.addElement( new FileListElement( path, actFile.getName(), actFile.length(), true, null, null, null, false ) );
				    } else {
				        p_fileList.addElement( new FileListElement( "", actFile.getName(), actFile.length(), true, null, null, null, false ) );
				    }
				}
			}
		}
	}

	/** JarFile parsen und seine Eintraege am Ende des Vectors anfuegen */
	public void parseJarFile( final Vector p_fileList, final File p_zipFile ) {
		try {
			ZipFile zipFile = new ZipFile( p_zipFile );
			Enumeration zipEntries = zipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry actEntry = (ZipEntry)zipEntries.nextElement();
				// The entry's path is the jar's directory, and its filename is the full entry
				// name, which may contain '/'. The ZipFile stays open because zipFiles reads the
				// entry through it later.
				p_fileList.addElement(new FileListElement(
					p_zipFile.getPath().lastIndexOf(File.separator)!=-1
						? p_zipFile.getPath().substring( 0, p_zipFile.getPath().lastIndexOf(File.separator) )
						: "",
					actEntry.getName(), actEntry.getSize(), true,
					p_zipFile.getName(), zipFile, actEntry, true ));
			}
		} catch (ZipException zipExp) {
			System.out.println( "Fehler beim Parsen der JarDatei "+p_zipFile );
			zipExp.printStackTrace();
		} catch (IOException ie) {
			System.out.println( "Fehler beim Parsen der JarDatei "+p_zipFile );
			ie.printStackTrace();
		}
	}

	/** Einen gegebenen ZipEntry in die ZipOutArchive eintragen */
	public void addEntry( ZipEntry p_zipEntry, InputStream p_file, ZipOutputStream p_output ) {
		try {
			byte buffer[] = new byte[1024];
			p_output.putNextEntry( p_zipEntry );
			// A ZipEntry created from a name has method -1, so entries built for plain files are
			// copied until end of stream. Entries taken over from a jar keep their method and are
			// copied for exactly getSize() bytes.
			if (p_zipEntry.getMethod()==-1) { // Methode nicht gesetzt: alles bis zum Ende lesen
				int bytesRead;
				do {
					bytesRead = p_file.read( buffer );
					if (bytesRead>=0)
						p_output.write( buffer, 0, bytesRead );
					else
						break;
				} while (true);
			} else {
				// Copies at most the declared size, stopping early at end of stream.
				int bytesRemaining = (int)p_zipEntry.getSize();
				int bytesRead;
				while (bytesRemaining>0) {
					bytesRead = p_file.read( buffer, 0, Math.min(buffer.length,bytesRemaining) );
					if (bytesRead!=-1)
						p_output.write( buffer, 0, bytesRead );
					else
						break;
					bytesRemaining-=bytesRead;
				}
			}
			p_output.flush();
			// The input stream passed in is closed here, so the caller hands it over and must open
			// a fresh stream for any other read.
			p_file.close();
		} catch (IOException ie) {
			System.out.println( "Fehler beim Schreiben der Ausgabedatei "+p_output+"\nEntry "+p_zipEntry );
			ie.printStackTrace();
			try { p_file.close(); } catch (IOException exp) { } // ignorieren
		}
	}

	/** Zippen und MANIFEST-Eintraege setzen */
	public void zipFiles( Vector p_fileList, String p_jarFile, String p_manifestFile ) {
		ZipOutputStream zipOutput;
		StringBuffer manifestFile = new StringBuffer( "Manifest-Version: 1.0\n\n" );
		FilterOutputStream dest = null;
		Enumeration actFile = p_fileList.elements();
		FileListElement fileElement;
		Hashtable sectionTable = new Hashtable();
		try {
			// With '-' or any unreadable name the open fails, the message below is printed and no
			// sections are collected.
			FileInputStream manifestInput = new FileInputStream( p_manifestFile );
		    BufferedReader myInput = new BufferedReader(new InputStreamReader(manifestInput, StandardCharsets.UTF_8));
		    String thisLine = null;
		    while ((thisLine = myInput.readLine()) != null) {
		        // "Name: " is 6 characters, so substring(6) is the entry name. The section is the
		        // following lines up to the first blank line or end of file. A name with no lines
		        // is dropped, and a repeated name replaces the earlier section.
		        if (thisLine.startsWith("Name: ",0)) {
		            String thisSection = "";
		            String sectionLine = myInput.readLine();
		            int numLines=0;
		            while ((sectionLine != null) && (!sectionLine.trim().equals(""))) {
		            	if (numLines++>0) thisSection=thisSection+"\n";
		                thisSection=thisSection+sectionLine;
		                sectionLine = myInput.readLine();
		            } if (!thisSection.equals("")) sectionTable.put( thisLine.substring(6), thisSection );
		        } 
		    }
		    myInput.close();
		} catch (Exception exc) {
			System.out.println( "No valid manifest file: "+exc );
		}
		// Archiv öffnen
		try {
			dest = new BufferedOutputStream( new CheckedOutputStream( new FileOutputStream( p_jarFile ), new Adler32() ));
			zipOutput = new ZipOutputStream( dest );
		} catch (IOException ie) {
			System.out.println( "Fehler beim Oeffnen der Ausgabedatei "+p_jarFile );
			ie.printStackTrace();
			return;
		}
		// und jawoll, wir versuchen es ...
		while (actFile.hasMoreElements()) {
			// Datei holen
			fileElement = (FileListElement)actFile.nextElement();
			// Soll die Datei exportiert werden ?
			if (!fileElement.isInclude()) continue;
			InputStream file = null;
			try {
				ZipEntry zipEntry;
				if (!fileElement.isInJarFile()) {
					if (!fileElement.getPath().equals(".")) {
						// A path with a drive colon loses everything up to the first separator;
						// e.g. "C:\src\lib" and "A.class" give "src/lib/A.class". Backslashes
						// become '/' since zip entry names use forward slashes.
						if (fileElement.getPath().indexOf(':')!=-1)
							zipEntry = new ZipEntry( (fileElement.getPath().substring( fileElement.getPath().indexOf(File.separator)+1 )+File.separator+fileElement.getFilename()).replace('\\','/') );
						else
							zipEntry = new ZipEntry( (fileElement.getPath() + File.separator + fileElement.getFilename()).replace('\\','/') );
					} else zipEntry = new ZipEntry( fileElement.getFilename().replace('\\','/') );
					zipEntry.setSize(fileElement.getSize());
					zipEntry.setCrc(new CRC32().getValue());
					System.out.println( "Adding "+fileElement.getPath() + File.separator + fileElement.getFilename() );
					file = new BufferedInputStream(new FileInputStream( fileElement.getPath() + File.separator + fileElement.getFilename() ) );
				} else {
					System.out.println( "Adding from JAR ("+fileElement.getPath() + File.separator + fileElement.getJarFilename()+") "+ fileElement.getFilename() );
					zipEntry = fileElement.getZipFileEntry();
					file = new BufferedInputStream(fileElement.getZipFile().getInputStream(
						fileElement.getZipFileEntry()));
				}
				if (sectionTable.containsKey(zipEntry.getName())) {
					manifestFile.append("Name: "+zipEntry.getName()+"\n");
					String thisSection = (String)sectionTable.get(zipEntry.getName());
					if (thisSection!=null) {
						manifestFile.append(thisSection+"\n");
					}
					try {
						InputStream in = null;
                    	// A second stream is opened for the digest because the stream in file is
                    	// consumed and closed by addEntry.
                    	if (!fileElement.isInJarFile()) {
						    in = new FileInputStream( fileElement.getPath() + File.separator + fileElement.getFilename() );
						} else {
							in = new BufferedInputStream(fileElement.getZipFile().getInputStream(
						        fileElement.getZipFileEntry()));
						}
						byte data[] = new byte[(int)fileElement.getSize()];
		                int myOffset = 0;
		                while (in.available()>0) {
		                	myOffset += in.read(data, myOffset, in.available());
		                }
		                in.close();
						manifestFile.append("Digest-Algorithms: SHA MD5\n");
						manifestFile.append(base64Hash("SHA",data)+"\n");
						manifestFile.append(base64Hash("MD5",data)+"\n");
						manifestFile.append("\n");
					} catch (Exception exc) {
						System.out.println( "Exception while creating digest-key: "+exc );
					}
				}
				addEntry( zipEntry, file, zipOutput );
			} catch (FileNotFoundException fie) {
				System.out.println( "Datei "+fileElement.getPath()+File.separator+fileElement.getFilename()+" nicht gefunden." );
				fie.printStackTrace();
				// A missing plain file stops the whole run and deletes the unfinished archive, while
				// other read errors only skip that entry.
				try { dest.close(); } catch (IOException exp) { } // ignorieren
				new File( p_jarFile ).delete();
				return;
			} catch (IOException ie) {
				if (fileElement.isInJarFile())
					System.out.println( "Fehler beim Einlesen des Archivs '"+fileElement.getPath()+File.separator+fileElement.getJarFilename()+"'." );
				ie.printStackTrace();
			}
		}
		// The manifest is written last so it holds a section for every file copied above.
		ZipEntry zipEntry = new ZipEntry( "META-INF/MANIFEST.MF" );
		ByteArrayInputStream thisInput = new ByteArrayInputStream(manifestFile.toString().replace('\\','/').getBytes(StandardCharsets.UTF_8));
		// MANIFEST.MF is written in UTF-8, so the size is the length in bytes.
		zipEntry.setSize( thisInput.available() );
		zipEntry.setCrc(new CRC32().getValue());
		addEntry( zipEntry, thisInput, zipOutput );
		try {
			zipOutput.close();
		} catch (IOException ie) {
			System.out.println( "Fehler beim Schliessen der Ausgabedatei "+p_jarFile );
			System.out.println( "Fehlerhaftes Archiv wird geloescht..." );
			// The stream is closed directly and the incomplete archive deleted, so no broken jar
			// is left behind.
			try { dest.close(); } catch (IOException exp) { } // ignorieren
			new File( p_jarFile ).delete();
		}
	}

    /**
     * Returns a line such as "SHA-Digest: <base64>", or null if the algorithm is unavailable or
     * encoding fails.
     */
    public static String base64Hash(String algorithm, byte[] source) {
        CharacterEncoder myBASE64Encoder = new BASE64Encoder();
        MessageDigest myMessageDigest;
        try {
            myMessageDigest = MessageDigest.getInstance(algorithm);
            return algorithm+"-Digest: "+myBASE64Encoder.encode(myMessageDigest.digest(source));
        } catch (Exception e) {
            System.out.println("Exception in base64Hash: "+e);
            return null;
        }
    }

	public static void main( String args[] ) {
		// At least one file argument is required after the four fixed ones.
		if (args.length<5) {
			System.out.println( "Usage : java valnotia.starjar.StarJar <jarfile> <manifestfile>|- <filterfile> <fileseparator> <files...>" );
			System.out.println( "        Achtung, auch 'Space' muss als FileSeparator angegeben werden!" );
			return;
		}

		StarJar starJar = new StarJar();

		Vector filterList = new Vector();
		Vector fileList = new Vector();

		try {

			// zuerst gegebene Dateien "expandieren"
			if (args[3].equals(" ")) { // <SPACE> als Trennzeichen ...
				for (int i=4;i<args.length;i++)
					starJar.parseDirectoryTree( fileList, new File( args[i] ) );
			} else {
				StringTokenizer fileTokens = new StringTokenizer( args[4], args[3] );
				while (fileTokens.hasMoreTokens()) {
					starJar.parseDirectoryTree( fileList, new File( fileTokens.nextToken() ) );
				}
			}

			// und jetzt eventuelle Files, die mehrfach enthalten sind herausfiltern
			int i=0;
			// Keeps the first occurrence and removes later ones. indexOf compares with equals, so
			// FileListElement.equals decides what counts as a duplicate.
			while (i<fileList.size()) {
				FileListElement fileElement = (FileListElement)fileList.elementAt(i++);
				while (fileList.indexOf(fileElement)!=fileList.lastIndexOf(fileElement)) { // mehrfach
					fileList.removeElementAt(fileList.lastIndexOf(fileElement));
				}
			}

			// Filterdatei einlesen
			try {
				// A missing or malformed filter file does not stop the run; lines read before a
				// syntax error stay in the list.
				starJar.importFilter( filterList, new FileReader( args[2] ) );
			} catch (FileNotFoundException fe) {
				System.out.println( "Fehler beim Einlesen der Filterdatei :\n"+fe );
			} catch (FilterSyntaxException se) {
				System.out.println( "Fehler beim Parsen der Filterdatei :\n"+se );
			}

			// und jetzt die Filter auf die Dateiliste anwenden (auch auf jar-Dateien)
			starJar.filterFileList( fileList, filterList );

			// und jetzt ZIP'en ...
			starJar.zipFiles( fileList, args[0], args[1] );
		} catch (Exception ie) {
			System.out.println( "Fehler :\n"+ie );
		}

	}

}
