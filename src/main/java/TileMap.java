/*
 * Holds one tile layer read from a stream, a ring-buffered off-screen image of the tiles around
 * the view, and per-tile tables for collision, triggers and upper-layer strips. initBuffer must
 * run first to create the shared buffer image; load then reads the map and tables, and setBounds
 * derives the window size and scroll limits and forces the next scrollTo to redraw the whole
 * buffer. scrollTo keeps the buffer in step with the view, redrawing only newly exposed tiles on
 * small moves, and drawBuffer copies it to GMIDlet.graphics in up to four pieces. setTile edits
 * tiles and redraws their neighbours, and flushUndo restores edits recorded for undo. Tiles are 20
 * pixels square and upper-layer strips are 10 pixels high.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 타일 맵을 관리하고 화면 버퍼를 갱신
 */
public final class TileMap
{
	public int offsetX, offsetY;
	
	/**
	 * Row-major, mapWidth*mapHeight bytes read as unsigned: 0 is empty, 1 and 2 map to sheet index
	 * 0 and 1, and larger values go through extraIndexTable.
	 */
	private byte[] tileData;// 地图图块数据

	
	public int mapWidth;//地图宽高
	public int mapHeight;//地图宽高
	
	/**
	 * Indexed by sheet index; a stored value minus 1 is the strip row in GMIDlet.images[9], so a
	 * stored 0 means the tile has no upper strip.
	 */
	public static byte[] upperTiles;// 上层图块索引表
	
	/**
	 * Indexed by unsigned tile value; entries 0 to 2 are always 0, and the rest hold the default
	 * code from load unless the stream overrides them.
	 */
	private byte[] tileCodes;// 图块占位值
	/**
	 * Four 2-bit quadrant values per tile value: bits 0-1 north-west, 2-3 north-east, 4-5
	 * south-west, 6-7 south-east; zero means the whole-tile value in tileCodes applies.
	 */
	private byte[] tileFlags;// 图块分区障碍值
	/**
	 * A positive entry fires GameScene event entry-1 from touchTile.
	 */
	private byte[] tileTriggers;// 图块触发表
	/**
	 * Three bytes per entry, filled at the end of load.
	 */
	private byte[] extraData;
	
	
	/**
	 * Wrapped column and row of the tile last passed to touchTile.
	 */
	public int lastTileX,lastTileY;
	
	/**
	 * Added to every pixel x before it is turned into a column.
	 */
	public int scrollX;	// 水平滚动偏移
	public int minColumn;		// 被允许的最小x值
	public int minRow;		// 被允许的最小y值
	public int maxColumn;		// 被允许的最大x值
	public int maxRow;		// 被允许的最大y值
	/**
	 * Entry t-3 serves tile value t above 2, and entry+2 is the sheet index; load stores the read
	 * short minus 3, so a stored value of 10 gives sheet index 9.
	 */
	private int[] extraIndexTable;
	
	public static Image tileSheet;	// 图块图像
	private static Image viewBuffer;	// 缓冲图像
	private static Graphics bufferGraphics;	// 缓冲区图形

	public static int tilesPerRow;	// 图块图像每行图块的数目
	private int defaultIndex;	// 默认图块的序号

	private int viewWidth;	// 显示(视图)宽度
	private int viewHeight;	// 显示(视图)高度

	public int originColumn,originRow;	// 显示矩阵起始点所在图块的x,y值
	private static int bufferHeight;	// 缓冲区高度
	/**
	 * Ring offset in tiles: buffer column shiftX and buffer row shiftY hold originColumn and
	 * originRow.
	 */
	private int shiftX,shiftY;		// 缓冲区图块左移、上移后空出的空位置

	/**
	 * Columns and rows kept in the buffer; setBounds makes them even unless the bounded area is
	 * smaller.
	 */
	public int windowCols;		// 可视窗口列的图块数量
	public int windowRows;		// 可视窗口行的图块数量

	// 是否绘制图块本身及下一行图块的上层
	private boolean drawUpperLayer = true;
	public static byte[][] tileSetData;
	
	public static Image itemSheet;
	public static Image effectSheet;
	
	// 撤销栈：保存被替换的图块
	private short[] undoStack = new short[30];
	/**
	 * Counts shorts, not edits; each edit pushes three shorts (old tile, y, x).
	 */
	private int undoCount = 0;
	// 初始化静态数据
	public static final void initBuffer(int bufWidth, int bufHeight)
	{
		// Same formula as setBounds, so the image holds a full window; a width of 240 gives
		// (251/20)+1 = 13, bumped to 14 columns, 280 pixels.
		bufWidth = (bufWidth + 10 + 1) / 20 + 1;
		bufHeight = (bufHeight + 10 + 1) / 20 + 1;

		if ((bufWidth & 1) != 0)
			bufWidth++;

		if ((bufHeight & 1) != 0)
			bufHeight++;

		viewBuffer = null;
		bufferGraphics = null;
		bufferHeight = bufHeight*20;
		viewBuffer = Image.createImage(bufWidth*20, bufferHeight);
		bufferGraphics = viewBuffer.getGraphics();
		
		// Item and effect sheets both refer to GMIDlet.images[8].
		itemSheet = GMIDlet.images[8];
		effectSheet = GMIDlet.images[8];
	}
	
	/**
	 * 保持索引的循环
	 */
	public static final int wrap(int index, int size)
	{
		// Adds size until the index is non-negative, then takes the remainder, so the result lies
		// in [0, size); wrap(-3, 14) is 11 and wrap(30, 14) is 2. size must be positive.
		while (index < 0)
			index += size;
		if (index >= size)
			index %= size;
		return index;
	}
	public TileMap(int viewWidth, int viewHeight)
	{
		// Pixel sizes of the view; load shrinks them to the map size.
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/**
	 * 滚动到绘图区域的坐标
	 * @return 显示内容是否发生了变化 
	 */
	public final boolean scrollTo(int posX, int posY)
	{
		posX += scrollX;
		int i;
		int oldColumn = originColumn;
		int oldRow = originRow;

		// The origin is the tile containing the scrolled position, clamped to the bounds from
		// setBounds.
		originColumn = posX / 20;
		originRow = posY / 20;
		if (originColumn < minColumn)
			originColumn = minColumn;
		if (originRow < minRow)
			originRow = minRow;
		if (originColumn > maxColumn)
			originColumn = maxColumn;
		if (originRow > maxRow)
			originRow = maxRow;

		int deltaColumn = originColumn - oldColumn;
		int deltaRow = originRow - oldRow;

		// 当图块未被侧移时
		if (deltaColumn == 0 && deltaRow == 0)
		{
			return false;
		}

		// Exclusive ends of the window.
		int endColumn = originColumn + windowCols; //现在X+视窗
		int endRow = originRow + windowRows; //现在R+视窗

		// 如果移动的距离在1个或更少的图块内,保存缓冲区不需要重画。
		if (Math.abs(deltaColumn) < 2 && Math.abs(deltaRow) < 2) 
		{
			// wrap函数用于防止坐标为负数
			shiftX = wrap(shiftX + deltaColumn, windowCols);
			shiftY = wrap(shiftY + deltaRow, windowRows);
			
			// After the ring shift, the slot that held the old first row now maps to the new last
			// row (and likewise for the other moves), so only that row or column is redrawn; a
			// diagonal step redraws one row and one column.
			if (deltaRow > 0) //视图向下移动时
			{
				for (i = originColumn; i < endColumn; i++)
				{
					drawTile(i, endRow-1);
				}
			}
			if (deltaRow < 0) //视图向上移动时
			{
				for (i = originColumn; i < endColumn; i++)
				{
					drawTile(i, originRow);
				}
			}
			if (deltaColumn > 0)//视图向右移动时
			{
				for (i = originRow; i < endRow; i++)
				{
					drawTile(endColumn - 1, i);
				}
			}
			if (deltaColumn < 0)//视图向左移动时
			{
				for (i = originRow; i < endRow; i++)
				{
					drawTile(originColumn, i);
				}
			}
			return true;
		}

		// 移动距离后需要重画缓冲区
		// 更新缓冲区坐标
		shiftX = shiftY = 0;
		// Moves of two or more tiles reset the ring and redraw every slot.
		for (int col = originColumn; col < endColumn; col++ )
			for (int row = originRow; row < endRow; row++)
				drawTile(col, row);
		return true;
	}


	/**
	 * 把缓冲区中的图块绘制到屏幕
	 * @param clipX 视图的x坐标
	 * @param clipY 视图的y坐标
	 */
	public final void drawBuffer(int clipX, int clipY)
	{
		// 缓冲区是环形的，最多分四块绘制
		int originX = clipX + scrollX;	// 图块显示原点距窗口左边的距离
		// Pixel offset of the view's left edge inside the first window tile.
		clipX = originX - originColumn * 20;	// 图块显示原点距可视图块左边的距离
		clipY -= originRow * 20;	// 图块显示原点距可视图块顶端的距离

		// Width from ring slot shiftX to the buffer's right edge; with windowCols 14, shiftX 3 and
		// clipX 5 it is 215, and the rest of the view is filled from the buffer's start at screen
		// x 215.
		int leftX = Math.min(viewWidth, (windowCols - shiftX) * 20 - clipX);	// 绘制左边可视图块的宽度
		int leftY = Math.min(viewHeight, (windowRows - shiftY) * 20 - clipY);	// 绘制顶部可视图块的高度
		int rightX = viewWidth - leftX;	// 绘制右边可视图块的宽度
		int rightY = viewHeight - leftY;	// 绘制底部可视图块的高度

		// 绘制左上可见图块
		if (leftX > 0 && leftY > 0)
		{
			GMIDlet.graphics.setClip(0, 0, leftX, leftY);
			// Shifting left by shiftX tiles puts the origin slot at the screen's left edge.
			GMIDlet.graphics.drawImage(viewBuffer,
							  -(clipX + shiftX * 20), 
							  -(clipY + shiftY * 20),
							  Graphics.TOP | Graphics.LEFT);
		}

		// 绘制右上可见图块
		if (rightX > 0 && leftY > 0)
		{
			GMIDlet.graphics.setClip(leftX, 0, rightX, leftY);
			// The buffer's left edge, which holds the wrapped-around columns, is placed at leftX.
			GMIDlet.graphics.drawImage(viewBuffer, leftX,
							  -(clipY + shiftY * 20),
							  Graphics.TOP | Graphics.LEFT);
		}

		// 绘制左下可见图块
		if (leftX > 0 && rightY > 0)
		{
			GMIDlet.graphics.setClip(0, leftY, leftX, rightY);
			GMIDlet.graphics.drawImage(viewBuffer,
							  -(clipX + shiftX * 20),
							  leftY,
							  Graphics.TOP | Graphics.LEFT);
		}

		// 绘制右下可见图块
		if (rightX > 0 && rightY > 0)
		{
			GMIDlet.graphics.setClip(leftX, leftY, rightX, rightY);
			GMIDlet.graphics.drawImage(viewBuffer, leftX, leftY, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * 返回一个像素坐标的顶层图块指数
	 */
	public final int getUpperTileAt(int x, int y)
	{
		// Returns -1 outside the bounds or when the tile has no strip.
		int upperIndex = -1, tile;
		int col = (x + scrollX) / 20;	// 图块所在列的值
		int row = y / 20;	// 图块所在行的值

		// A y inside a tile rounds up to the next row, because a tile's strip covers the lower
		// half of the cell above it.
		if (y % 20 != 0) 
			row++ ;
		// 取得图块数据的序号
		tile = ByteCodec.toUnsigned(tileData[wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth]);

		if (inBounds(col, row))
		{
			int index = tile - 1;//地砖ID

			if (tile == 0)
				index = defaultIndex;	// 默认图块
			else if (tile > 2)
				index = extraIndexTable[tile-3] + 2;	// 图块表中真正的位置
			upperIndex = upperTiles[index]-1;	// 图块表中的序号
		}
		return upperIndex;
	}

	/**
	 * 画一个给定行列值的图块
	 * @param col 图块列号
	 * @param row 图块行号
	 */
	private void drawTile(int col, int row)
	{
		// 取得图块序号
		int tile = ByteCodec.toUnsigned(tileData[wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth]);

		// 图块要绘制的位置
		// wrap方法防止生成负的坐标
		int x = wrap(col - originColumn + shiftX, windowCols) * 20;
		// Ring slot of the tile in the buffer, in pixels.
		int y = wrap(row - originRow+shiftY, windowRows) * 20;

		int index = tile - 1;//地砖ID

		if (tile == 0)
		{
			return;	// 空图块不绘制
		}
		else if (tile > 2)
		{
			index = extraIndexTable[tile - 3] + 2;	// 图块表中真正的位置
		}
		// With index 9 and 8 tiles per row, the source is x 20, y 20.
		int sx = (index % tilesPerRow) * 20;	// 读取此图块在图块表中的x值
		int sy = (index / tilesPerRow) * 20;	// 读取此图块在图块表中的y值
	
		// Widens the clip so no earlier clip on the buffer cuts this draw.
		bufferGraphics.setClip(0, 0, 1000, 1000);

		// The base tile covers the lower half of its cell, where the strip of the row below sits,
		// so that strip is drawn again.
		if(drawUpperLayer)
		{
			if(sy < tileSheet.getHeight())
			{
				bufferGraphics.drawRegion(tileSheet, sx, sy, 20, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			if (row < maxRow)
			{
				// 下一行图块的上层部分
				drawUpperTile(col, row + 1, x, y + 10);
			}
		}
		short s;
		// 根据场景标志叠加图标
		if(((s = GameScene.tileFlags[(row * GameScene.mapWidth + col)]) & 1) == 1) 
		{
			
			// 标志位0x200：叠加图块表中的图块
			if (((s & 0x200) >> 9) == 1 && ((s & 0x20) >> 5) == 0)
			{
				// Variant 0 draws sheet cell (0,0); other variants keep this tile's column at y
				// 20.
				sy = 0;
				if ((s & 0x6) >> 1 == 0)
				{
					sy = 0;
					sx = 0;
				}
				else
				{
					sy = 20;
				}
				bufferGraphics.drawRegion(tileSheet, sx,sy,20,20,Sprite.TRANS_NONE,x,y,Graphics.TOP | Graphics.LEFT);
			}
			
			// 标志位0x400
			if (((s & 0x400) >> 10) == 1 && ((s & 0x20) >> 5) == 0)
			{
				sy = 0;
				// Variant 0 uses y 380, variant 1 y 420, others y 0.
				switch ((s & 0x6) >> 1) 
				{
					case 0:
					{
						sy = 380;
					}
					break;
					case 1:
					{
						sy = 420;
					}
					break;
				}
				bufferGraphics.drawRegion(effectSheet, 0, sy, 20, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			
			// 标志位0x1000或0x2000
			if (((s & 0x1000) >> 12) == 1 || ((s & 0x2000) >> 13) == 1)
			{
				sy = 240;
				if ((s & 0x20) >> 5 == 1)
				{
					sy = 260;
				}
				bufferGraphics.drawRegion(effectSheet, 0, sy, 20, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
			
			// 标志位0x4000
			if (((s & 0x4000) >> 14) == 1)
			{
				sy = 0;
				// Variant 0 gives y 280, variants 1 and 3 give 300, and bit 5 overrides both with
				// 440.
				if ((s & 6) >> 1 == 0)
				{
					sy = 280;
				}
				if ((s & 6) >> 1 == 1 || (s & 6) >> 1 == 3)
				{
					sy = 300;
				}
				if ((s & 0x20) >> 5 == 1)
				{
					sy = 440;
				}
				bufferGraphics.drawRegion(effectSheet, 0, sy, 20, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		//绘制图块上半部分
		drawUpperTile(col, row, x, y-10);
	}
	
	/**
	 * 绘制图块上层,默认是下一行第一个图块和当前行第一个
	 * @param col 图块列号
	 * @param row 图块行号
	 */
	private final void drawUpperTile(int col, int row, int x, int y)
	{
		// 视图首行不绘制上层
		if (row==originRow) return;
		// The cell above the first window row is not in the buffer, so its strip is skipped.
		short s = GameScene.tileFlags[(row * GameScene.mapWidth + col)];
		// 取得图块序号,整数
		int tile = ByteCodec.toUnsigned(tileData[wrap(col, mapWidth) + wrap(row, mapHeight) * mapWidth]);
		int sx = 0,sy = 0;
		int index = tile - 1;	
		if (tile == 0)
		{
			return;	// 空图块不绘制
		}
		else if(tile > 2)
		{
			index = extraIndexTable[tile - 3] + 2;	// 图块表中真正的位置
		}
		if (index > upperTiles.length)
		{
			System.out.println("index = " + index + ", upperTiles.length = " + upperTiles.length);
		}
		// A result of -1 means no strip.
		sy = (upperTiles[index] -1);
		
		if (sy < 0) // 没有上层图块
		{
			// Flag 0x200 in variant 1 borrows the strip of sheet index 1; flag 0x400 in variant 1
			// marks -2 to draw an effect-sheet strip instead.
			if (((s & 0x200) >> 9) == 1 && ((s & 0x20) >> 5) == 0 && (s & 6) >> 1 == 1)
			{
				sy = upperTiles[1] - 1;
			}
			if (((s & 0x400) >> 10) == 1 && ((s & 0x20) >> 5) == 0 && (s & 6) >> 1 == 1)
			{
				sy = - 2;
			}
		}
		// The 10-pixel offset can cross the buffer's top or bottom, so y wraps by the buffer
		// height.
		if (y < 0)
		{
			y = y+bufferHeight;	// 环形缓冲区的高度
		} 
		if (y > bufferHeight)
		{
			y = y-bufferHeight;	// 环形缓冲区的高度
		} 
		if (sy >= 0)
		{
			bufferGraphics.drawRegion(GMIDlet.images[9], sx, sy * 10, 20, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (sy == -2)
		{
			sx = 0;
			sy = 410;
			bufferGraphics.drawRegion(effectSheet, sx, sy, 20, 10, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 在特定区域重绘图块
	 * @param col 开始点的列号
	 * @param row 开始点的行号
	 */
	private void drawIfVisible(int col, int row)
	{
		// Tiles outside the window have no buffer slot.
		if (col >=  originColumn && col < originColumn + windowCols &&
			 row >= originRow && row < originRow + windowRows)
		{
			drawTile(col, row);
		}
	}
	/**
	 * 重绘指定位置及其上下的图块
	 */
	public final void redrawAround(int col, int row)
	{
		// 重绘周边图块
		drawIfVisible(col, row-1);		
		// The row above is redrawn because its lower half holds this tile's strip.
		drawIfVisible(col, row);
		// The row below is drawn without its base tile, so only its overlays and its strip are
		// laid over the lower half of the edited cell, which the edited tile's base image had
		// covered.
		drawUpperLayer = false;
		drawIfVisible(col, row + 1);
		drawUpperLayer = true;
	}

	/**
	 * 取得图块占位值
	 */
	public final int getCollisionFlags(int x, int y)
	{
		// Returns 0 outside the bounds. Inside, a quadrant picks its 2 bits: ix 12, iy 3 is
		// north-east, bits 2-3.
		int tileCol = (x + scrollX) / 20;
		int tileRow = y / 20;
		if (!inBounds(tileCol, tileRow))
			return 0; // 表示无障碍物

		tileCol = wrap(tileCol, mapWidth);
		tileRow = wrap(tileRow, mapHeight);
		//单独获得占位值
		int tileCode = ByteCodec.toUnsigned(tileData[tileCol + tileRow * mapWidth]);

		byte s;		
		int wallFlags = 0;
		if ((s = tileFlags[tileCode]) != 0)
		{
			// 4个障碍物区域中的哪个具有该点?
			int ix = wrap(x + scrollX - tileCol * 20, 20);
			int iy = wrap(y - tileRow * 20, 20);
			if (ix < 10 && iy < 10)
				wallFlags |= (s       & 0x3); // 西北
			int ts = s>>2;
			if (ix >= 10 && iy < 10)
				wallFlags |= (ts      & 0x3); // 东北
			ts = ts>>2;
			if (ix < 10 && iy >= 10)
				wallFlags |= (ts      & 0x3); // 西南
			ts = ts>>2;
			if (ix >= 10 && iy >= 10)
				wallFlags |= (ts      & 0x3); // 东南
		} 
		else
		{
			// 无分区值时使用整块的占位值
			wallFlags = tileCodes[tileCode] & 0x7F;
		}
		return wallFlags;
	}

	/**
	 * 当一个玩家触摸一个tile时被调用
	 */
	public final int touchTile(int x, int y)
	{
		// 图块列、行
		int tileCol = (x + scrollX) / 20;
		int tileRow = y / 20;
		if (!inBounds(tileCol, tileRow))
			return 0; // 超出地图范围

		// 循环坐标
		tileCol = wrap(tileCol, mapWidth);
		tileRow = wrap(tileRow, mapHeight);
		lastTileX=tileCol;
		lastTileY=tileRow;
		int tileCode = ByteCodec.toUnsigned(tileData[tileCol + tileRow * mapWidth]);

		// 记录点击图块
		byte result = tileCodes[tileCode];
		int trigger;
		if ((trigger = tileTriggers[tileCode])>0)
		{
			// Returns the raw tileCodes value after firing any trigger with the wrapped column and
			// row.
			GameScene.triggerEvent(trigger-1, new short[]{(short)tileCol, (short)tileRow});
		}
		return result;
	}

	/**
	 * 从数据动态加载层
	 */
	public final void load(DataInputStream input) throws IOException
	{
		// Reads two shorts of size, the tile bytes, an extra count and max byte, then count pairs
		// of (short sheet index, byte tile value), a default code, then three short-counted lists
		// of (tile value, byte) pairs and finally a short count of 3-byte records.
		mapWidth = input.readShort();
		mapHeight = input.readShort();
	
		tileData = new byte[mapWidth * mapHeight];
		input.readFully(tileData);
		
		// 确保视图尺寸不超过地图尺寸
		if (viewWidth > mapWidth * 20)
			viewWidth = mapWidth * 20;
		if (viewHeight > mapHeight * 20)
			viewHeight = mapHeight * 20;
		
		// 读额外图块表的项数
		int count = ByteCodec.toUnsigned(input.readByte());
		// Read the maximum extra tile index
		int maxIndex = ByteCodec.toUnsigned(input.readByte()) + 1;

		defaultIndex = 1;
		// Read the number of extra tiles
		extraIndexTable = new int[maxIndex];
		// Read the index table for extra tiles
		for (; count > 0; count--)
		{
			int val = input.readShort() - 3;
			// Tile value 5 lands in entry 2, so tile values must stay within maxIndex+2 to fit the
			// tables.
			extraIndexTable[ByteCodec.toUnsigned(input.readByte()) - 3] = val;
		}
		// 读默认占位值
		byte defaultCode = input.readByte();
		
		// 读取其他数据
		tileCodes = new byte[maxIndex + 3];
		tileFlags = new byte[maxIndex + 3];
		for (int i = tileCodes.length - 1; i >= 0; i--)
			tileCodes[i] = defaultCode;
		
		// Applied after the default fill, so tiles 0 to 2 always have code 0.
		tileCodes[0] = 0;
		tileCodes[1] = 0;
		tileCodes[2] = 0;
		
		// 读取地形占位值
		count = input.readShort();

		while (count-- > 0)
			tileCodes[ByteCodec.toUnsigned(input.readByte())] = input.readByte();
		// 读取障碍物占位值，分4个象限
		count = input.readShort();
		while (count-- > 0)
			tileFlags[ByteCodec.toUnsigned(input.readByte())] = input.readByte();		
		tileTriggers = new byte[maxIndex + 3];
		// 读取图块触发表
		count = input.readShort();
		while (count-- > 0)
		{
			int index = ByteCodec.toUnsigned(input.readByte());
			byte code = input.readByte();
			tileTriggers[index] = code;
		}
		// 读取地图的其他信息
		count = input.readShort();
		// 创建额外数据表
		extraData = new byte[count * 3];
		// 读取额外数据
		if (count > 0)
			input.readFully(extraData);
	}

	/**
	 * 设置地形的边界
	 */
	public final void setBounds(int cminX, int rminY, int cmaxX, int rmaxY)
	{
		// 计算最大的偏移
		cmaxX = (cmaxX - cminX) * mapWidth;
		rmaxY = (rmaxY - rminY) * mapHeight;
		// 把图块数转为像素值
		offsetX = cmaxX * 20;
		offsetY = rmaxY * 20;
		// 计算用户窗口中能容纳的列、行数
		windowCols = (viewWidth + 10 + 1) / 20 + 1;
		windowRows = (viewHeight + 10 + 1) / 20 + 1;
		
		// 保证行、列是偶数
		if ((windowCols & 0x1) != 0)
			windowCols++;
		if ((windowRows & 0x1) != 0)
			windowRows++;
		
		// 确保窗口的大小能够适合地图的大小
		if (windowCols > cmaxX)
			windowCols = cmaxX;
		if (windowRows > rmaxY)
			windowRows = rmaxY;
		// 设置边界
		minColumn = cminX * mapWidth;
		this.minRow = rminY * mapHeight;
		// 填写地图边界
		maxColumn = this.minColumn + cmaxX - windowCols;
		maxRow = rminY * mapHeight + rmaxY - windowRows;
		// 用极小值初始化原点，使下次滚动时全部重绘
		originColumn = -1073741824;
	}
	// 测试坐标是否在地图内
	private boolean inBounds(int posX, int posY)
	{
		// Accepts columns from minColumn up to maxColumn+windowCols exclusive, that is the whole
		// bounded area.
		return !(posX < minColumn || posX >= maxColumn + windowCols || 
			   posY < this.minRow  || posY >= maxRow + windowRows);
	}

	// 回退地图
	public final void flushUndo()
	{
		while (undoCount > 0)
		{
			// Pops in reverse push order and newest first, so a tile edited twice ends with its
			// oldest value; restores pass false, so nothing is pushed again.
			int x = undoStack[--undoCount];
			int y = undoStack[--undoCount];
			byte t = (byte)undoStack[--undoCount];
			setTile(x, y, t, false);
		}
	}

	// 设置图块，可选择记录以便撤销
	public final void setTile(int x, int y, byte tile, boolean allowUndo)
	{
		
		if (allowUndo)
		{
			// 确保栈中还能存下3个值
			if (undoStack.length < undoCount + 3)
			{
				// Grows to 30 shorts past the current count, keeping the old entries.
				short[] tmp = new short[undoCount + 30];
				System.arraycopy(undoStack, 0, tmp, 0, undoStack.length);
				undoStack = tmp;
			}

			// 连同前一个图块一起存储图块地址
			undoStack[undoCount++] = tileData[x + y * mapWidth];
			undoStack[undoCount++] = (short) y;
			undoStack[undoCount++] = (short) x;
		}
		tileData[x + y * mapWidth] = tile;
		redrawAround(x, y);
	}


}
