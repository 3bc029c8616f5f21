package test.mytestbuddy.anatomy;

/**
 * Tells whether a string parses as an int; null gives false.
 */
public class CheckInterger {
	public static boolean isInteger(String s) {
		boolean isValidInteger = false;
		try {
			// Values outside the int range also fail and give false.
			Integer.parseInt(s);

			// s is a valid integer

			isValidInteger = true;
		} catch (NumberFormatException ex) {
			// s is not an integer
		}

		return isValidInteger;
	}
}
