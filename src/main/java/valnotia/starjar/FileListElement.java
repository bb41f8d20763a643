package valnotia.starjar;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Eine Datei der Dateiliste, entweder im Dateisystem oder als Eintrag einer JarDatei */
public class FileListElement {

	protected String m_path;
	protected String m_filename;
	protected long m_size;
	protected boolean m_include;
	protected String m_jarFilename;
	protected ZipFile m_zipFile;
	protected ZipEntry m_zipFileEntry;
	protected boolean m_inJarFile;

	public FileListElement( String p_path, String p_filename, long p_size, boolean p_include,
			String p_jarFilename, ZipFile p_zipFile, ZipEntry p_zipFileEntry, boolean p_inJarFile ) {
		// ein leerer Pfad ist das Arbeitsverzeichnis, das zipFiles als "." erwartet
		m_path = p_path.equals("") ? "." : p_path;
		m_filename = p_filename;
		m_size = p_size;
		m_include = p_include;
		m_jarFilename = p_jarFilename;
		m_zipFile = p_zipFile;
		m_zipFileEntry = p_zipFileEntry;
		m_inJarFile = p_inJarFile;
	}

	public String getPath() {
		return m_path;
	}

	public String getFilename() {
		return m_filename;
	}

	public long getSize() {
		return m_size;
	}

	public boolean isInclude() {
		return m_include;
	}

	public void setInclude( boolean p_include ) {
		m_include = p_include;
	}

	public String getJarFilename() {
		return m_jarFilename;
	}

	public ZipFile getZipFile() {
		return m_zipFile;
	}

	public ZipEntry getZipFileEntry() {
		return m_zipFileEntry;
	}

	public boolean isInJarFile() {
		return m_inJarFile;
	}

	/** gleich sind Elemente gleicher Herkunft (Jar oder nicht) mit gleichem Pfad und Dateinamen */
	public boolean equals( Object p_object ) {
		if (!(p_object instanceof FileListElement)) return false;
		FileListElement actElement = (FileListElement)p_object;
		return m_inJarFile==actElement.isInJarFile() && m_path.equals(actElement.getPath())
			&& m_filename.equals(actElement.getFilename());
	}

}
