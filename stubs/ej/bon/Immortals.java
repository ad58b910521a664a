package ej.bon;

/**
 * Stand-in for the embedded runtime's immortal heap API, for a plain JVM, which has no immortal heap.
 */
public class Immortals {

	/**
	 * Makes the object immortal; here it stays an ordinary object.
	 * 
	 * @return the given object.
	 */
	public static Object setImmortal(Object o) {
		return o;
	}
}
