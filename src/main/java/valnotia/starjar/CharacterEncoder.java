package valnotia.starjar;

/** Wandelt Bytes in eine Textdarstellung */
public abstract class CharacterEncoder {

	public abstract String encode( byte[] p_data );

}
