/*
 * Builds a paged menu of link entries and opens the chosen link. loadMenu reads a four-column
 * table of text and image ids from a packed resource. It then builds the link list from a config
 * string, with each link optionally replaced by a property. It makes one MenuForm per non-null
 * link, plus two button forms. The static fields are filled only by loadMenu, so it must run
 * before they are read. run() opens pendingUrl on the calling thread and sets state to -1 if the
 * open fails.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable
{
	static MenuForm[] menuItems;
	static MenuForm prevButton;
	static MenuForm nextButton;
	static MenuForm headerItem;
	static String[] labels;
	/**
	 * Indexed [column][row]: column 1 holds item name text ids, column 3 item image ids, column 0
	 * power name text ids and column 2 power image ids.
	 */
	private static int[][] tableData;
	static int linkCount;
	static int rowHeight;
	static int itemCount;
	static Image leftArrow;
	static Image rightArrow;
	public static int listSpacing;
	static String pendingUrl;
	static int mode;
	static int state;

	public final void run()
	{
		// A failed open is reported only through state, so callers must poll it after running
		// this.
		if (!GameMidlet.openLink(pendingUrl))
		{
			state = -1;
		}
	}

	/**
	 * Returns one entry per "!.!"-separated segment. An entry is a URL, "nolink", or null, and
	 * null entries are later dropped from the menu.
	 */
	private static String[] buildLinks()
	{
		String links;

		if ((links = GameUtil.getConfig(5)) == null)
		{
			return new String[]
			{
				"none"
			};
		}

		// Links are separated by "!.!"
		int count = 0;
		int next;

		// Counts segments, and a trailing separator adds none: "a!.!b" gives 2 and "a!.!" gives 1.
		// An empty config string gives an empty array.
		for (int pos = 0; pos < links.length(); pos = next + "!.!".length())
		{
			count++;

			if ((next = links.indexOf("!.!", pos)) == -1)
			{
				break;
			}
		}

		String[] linkList = new String[count];
		int pos = 0;
		String lang = GameUtil.getText(424);

		for (int i = 0; i < count; i++)
		{
			int end;

			if ((end = links.indexOf("!.!", pos)) == -1)
			{
				end = links.length();
			}

			// An empty segment, as between two adjacent separators, becomes "nolink" rather than
			// null, so it still occupies a menu slot.
			if (pos < end)
			{
				String raw = links.substring(pos, end);

				if ("none".equals(raw))
				{
					linkList[i] = null;
				}else if ("nolink".equals(raw)){
					linkList[i] = "nolink";
				}else{
					// Each missing query parameter is appended, so "x?id=1" becomes
					// "x?id=1&aid=4&clk=0&car=" plus config 2 and "&lng=" plus text 424.
					if (raw.indexOf("aid=") == -1)
					{
						raw += "&aid=4";
					}

					if (raw.indexOf("clk=") == -1)
					{
						raw += "&clk=0";
					}

					if (raw.indexOf("car=") == -1)
					{
						raw += "&car=" + GameUtil.getConfig(2);
					}

					if (raw.indexOf("lng") == -1)
					{
						raw += "&lng=" + lang;
					}

					linkList[i] = raw;
				}
			}else{
				linkList[i] = "nolink";
			}

			// A non-empty property overrides the link read above
			String dctxt;

			// A property that is set and non-empty replaces this entry. Its trimmed value of
			// "none", or a value equal to config 25, turns the entry into null, which hides it.
			if ((dctxt = GameUtil.getProperty("DCHOC-GMG-" + i)) != null && !dctxt.equals(""))
			{
				dctxt = dctxt.trim();

				if (dctxt.equals("none") || dctxt.equals(GameUtil.getConfig(25)))
				{
					dctxt = null;
				}

				linkList[i] = dctxt;
			}

			pos = end + "!.!".length();
		}

		return linkList;
	}

	public static void loadMenu()
	{
		byte[] data = GameUtil.loadData(65581);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);

		try
		{
			// The row count is a single signed byte, followed by four ints per row in row-major
			// order, which are stored transposed.
			byte rows = dataStream.readByte();
			tableData = new int[4][rows];

			for (int row = 0; row < rows; ++row)
			{
				for (int column = 0; column < 4; ++column)
				{
					tableData[column][row] = dataStream.readInt();
				}
			}

			dataStream.close();
			byteStream.close();
		}
		catch (IOException e)
		{
		}

		GameUtil.prepareTexts(34, 423, 0);

		String[] links = buildLinks();

		// Passes the columns in the order item name, item image, power name, power image, matching
		// the parameter names of buildMenu.
		buildMenu(tableData[1], tableData[3], tableData[0], tableData[2], links, 34, 5);
	}

	/**
	 * Link i uses row i of every table column, so the link list must not be longer than the table.
	 * Menu items keep the order of the non-null links.
	 */
	private static void buildMenu(int[] lootItemNameId, int[] lootItemImageId, int[] lootPowerNameId, int[] lootPowerImageId, String[] links, int sizeId, int offsetHeight)
	{
		int length = lootItemNameId.length;
		String[] lootItemNameText = new String[length];
		Image[] lootItemImage = new Image[length];
		String[] lootPowerNameText = new String[length];
		Image[] lootPowerImage = new Image[length];

		for (int i = 0; i < length; ++i)
		{
			lootItemNameText[i] = GameUtil.getText(lootItemNameId[i]);
			lootItemImage[i] = GameUtil.loadImage(lootItemImageId[i]);
			lootPowerNameText[i] = GameUtil.getText(lootPowerNameId[i]);
			lootPowerImage[i] = GameUtil.loadImage(lootPowerImageId[i]);
		}

		labels = links;
		itemCount = 0;

		for (int i = 0; i < links.length; ++i)
		{
			if (links[i] != null)
			{
				itemCount++;
			}
		}

		rowHeight = 34;

		// Space taken by the paging arrows when there is more than one item
		int arrowsWidth = 0;

		// Arrows exist only when there is something to page between. Their widths plus 10 pixels
		// are taken off each item's width so the arrows fit beside it.
		if (itemCount > 1)
		{
			leftArrow = GameUtil.loadImage(65579);
			rightArrow = GameUtil.loadImage(65580);
			arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}

		labels = new String[itemCount];
		menuItems = new MenuForm[itemCount];
		int index = 0;

		for (int i = 0; i < links.length; ++i)
		{
			if (links[i] != null)
			{
				labels[index] = links[i];

				int powerColumns = 0;
				Image itemImage = lootItemImage[i];
				String itemName = lootItemNameText[i];
				Image powerImage = null;

				// With a power image, the item gets one extra column: the image goes in cell 0 and
				// the name in cell 1. Without it, the name alone takes cell 0.
				if (lootPowerImage[i] != null)
				{
					powerImage = lootPowerImage[i];
					powerColumns = 1;
				}

				String powerName = null;

				if (lootPowerNameText[i] != null)
				{
					powerName = lootPowerNameText[i] + GameUtil.getSuffix(2);
				}

				MenuForm item = new MenuForm();

				item.setLayout(1, 2, powerColumns);

				item.setTitle(itemName, itemImage, 1);

				if (powerImage != null)
				{
					item.setCell(0, 1, null, new Image[] { powerImage }, 0);
					item.setCell(1, 1, powerName, (Image[]) null, 0);
				}else{
					item.setCell(0, 1, powerName, (Image[]) null, 0);
				}

				item.setStyle(34, 0);
				item.setStyle(5, 1);
				item.setSize(GameUtil.getScreenWidth() - arrowsWidth, GameUtil.getScreenHeight());
				menuItems[index] = item;
				index++;
			}
		}

		// Both buttons share the same title and differ only in their single cell text.
		String title = GameUtil.getText(46);
		(prevButton = new MenuForm()).setLayout(1, 1, 0);
		prevButton.setTitle(title, null, 1);
		prevButton.setCell(0, 1, GameUtil.getText(425), (Image[]) null, 0);
		prevButton.setStyle(1, 0);
		prevButton.setSize(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
		(nextButton = new MenuForm()).setLayout(1, 1, 0);
		nextButton.setTitle(title, null, 1);
		nextButton.setCell(0, 1, GameUtil.getText(426), (Image[]) null, 0);
		nextButton.setStyle(1, 0);
		nextButton.setSize(GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
	}
}
