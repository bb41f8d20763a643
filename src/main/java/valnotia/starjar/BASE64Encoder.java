package valnotia.starjar;

import java.util.Base64;

/** Base64-Kodierung der Digests im MANIFEST.MF */
public class BASE64Encoder extends CharacterEncoder {

	public String encode( byte[] p_data ) {
		return Base64.getEncoder().encodeToString( p_data );
	}

}
