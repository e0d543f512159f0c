/**
 * Holds three flags, all initially true, and a minimum level starting at Integer.MIN_VALUE.
 */
public class FlagState {
	private boolean flagA = true;
	private boolean flagB = true;
	private boolean flagC = true;
	private int minLevel = Integer.MIN_VALUE;
}
