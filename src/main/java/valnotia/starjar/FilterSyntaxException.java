package valnotia.starjar;

/** Syntaxfehler in einer Zeile der Filterdatei */
public class FilterSyntaxException extends Exception {

	public FilterSyntaxException( String p_message ) {
		super( p_message );
	}

}
