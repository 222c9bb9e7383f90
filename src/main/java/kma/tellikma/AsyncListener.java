package kma.tellikma;

/**
 * Told when background work ends; e is null on success.
 */
public interface AsyncListener {
	void valmis(Exception e);
}
