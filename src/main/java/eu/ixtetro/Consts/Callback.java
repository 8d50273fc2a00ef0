package eu.ixtetro.Consts;

/**
 * Universal callback on system
 */
public interface Callback<T> {

	/**
	 * Universal callback
	 */
	void call(T data);
}
