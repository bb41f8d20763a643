/*
 * Holds one parsed line of the filter file: whether it includes or excludes, plus a path pattern
 * and a file name pattern that are matched separately.
 */
package valnotia.starjar;

/** Eine Filterzeile: '+' oder '-' mit Pfadmuster und Dateimuster */
public class FilterElement {

	/**
	 * True for a line starting with '+', false for one starting with '-'.
	 */
	protected boolean m_include;
	protected String m_pathPattern;
	protected String m_filenamePattern;

	public FilterElement( boolean p_include, String p_pathPattern, String p_filenamePattern ) {
		m_include = p_include;
		m_pathPattern = p_pathPattern;
		m_filenamePattern = p_filenamePattern;
	}

	/** true bei '+', false bei '-' */
	public boolean isInclude() {
		return m_include;
	}

	public String getPathPattern() {
		return m_pathPattern;
	}

	public String getFilenamePattern() {
		return m_filenamePattern;
	}

}
