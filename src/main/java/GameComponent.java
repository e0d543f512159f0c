import javax.microedition.lcdui.Graphics;

/**
 * A component that the device layer hands out (Strings.getComponent) and whose clock the main
 * loop ticks (Strings.getClock).
 */
public interface GameComponent {
	boolean handleKey(int key);

	int update(int evt);

	void paint(Graphics g);

	void handlePointer(int x, int y);

	void buildForms();

	void tick(int ms);

	String getLabel();

	int getType();
}
