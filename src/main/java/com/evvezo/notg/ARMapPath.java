/*
 * Walks a fixed list of flat cell indices, turning each into a column and row using the game array
 * width. A cursor starts at 0; nextPosition reads the cell at the cursor and move advances it
 * until finished reports true.
 */
package com.evvezo.notg;

public class ARMapPath {

	private Integer[] pathArray;
	private Integer pathArraySize;
	private Integer pathArrayIndex;
	private Integer gameArrayWidth;
	

	public Integer getGameArrayWidth() {
		return gameArrayWidth;
	}

	public void setGameArrayWidth(Integer gameArrayWidth) {
		this.gameArrayWidth = gameArrayWidth;
	}
	

	public ARMapPath(Integer[] aPathArray, Integer aPathArraySize, Integer aGameArrayWidth)
	{
		initWithPathPoint(aPathArray, aPathArraySize, aGameArrayWidth);
	}
	
	// Initialization
	// ---------------------------------------------------------

	private ARMapPath initWithPathPoint(Integer [] aPathArray,  Integer aPathArraySize, Integer aGameArrayWidth)
	{
		pathArrayIndex = 0;
		
		pathArray = aPathArray;
		pathArraySize = aPathArraySize;
		
		gameArrayWidth = aGameArrayWidth;
		
		return this;
	}

	// Interface
	// ---------------------------------------------------------------

	public Types.ARPointInt positionAtStep(Integer step) {
		Types.ARPointInt pointAtStep;

		if (step < pathArraySize) {
			// cell index is stored row by row
			Integer cellIdx = pathArray[step];
			// Column is index mod width, row is index div width; width 10 and index 23 give (3,
			// 2).
			pointAtStep = new Types.ARPointInt(cellIdx % gameArrayWidth, cellIdx / gameArrayWidth);
		} else
			pointAtStep = new Types.ARPointInt(-1, -1);

		return pointAtStep;
	}

	public Types.ARPointInt nextPosition() {
		// Once finished, keeps returning the last cell of the path.
		return (pathArrayIndex < pathArraySize) ? positionAtStep(pathArrayIndex) :  positionAtStep(pathArraySize-1);
	}

	public void move() {
		// Stops at pathArraySize, so the cursor never passes the end.
		if (!finished())
			pathArrayIndex++;
	}

	public boolean finished() {
		return (pathArrayIndex >= pathArraySize);
	}
}
