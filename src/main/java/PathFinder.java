import java.util.Vector;

/**
 * Two route searches over map tiles: findDirections, a recursive walk, and findPath, a best-first
 * search on f = g + h with Manhattan h.
 */
public class PathFinder {

    GameScreen screen;
    ScriptRecord target;          // The entity the path is searched for
    /**
     * Indexed [column][row], one node per tile. Nodes are reused across findPath calls, so costs
     * and parents from earlier runs stay until overwritten.
     */
    Node[][] nodes;
    Vector openList = new Vector();    // Open set in the A* algorithm
    Vector closedList = new Vector();

    int bestCost;
    int depth;
    int goalX, goalY;
    Vector pathDirs, pathSteps;

    // Builds one node for every tile of the current map.
    public PathFinder(GameScreen screen, ScriptRecord cur) {
        this.screen = screen;
        target = cur;

        nodes = new Node[this.screen.map.cols][this.screen.map.rows];
        for (byte x = 0; x < this.screen.map.cols; x++) {
            for (byte y = 0; y < this.screen.map.rows; y++) {
                nodes[x][y] = new Node(x, y);
            }
        }
    }

    // Depth-first search in the four directions; keeps the shortest route found.
    public int[][] findDirections(int x, int y, int endX, int endY) {
        int[][] path = null;

        // 99999 stands for "no route yet"; any goal reached at a smaller depth replaces it.
        bestCost = 99999;
        depth = 0;

        goalX = endX;
        goalY = endY;
        pathDirs = new Vector();
        pathSteps = new Vector();
        search(x, y, 1);
        search(x, y, 2);
        search(x, y, 4);
        search(x, y, 8);

        // Direction codes, as search passes them: 1 moves y + 1, 2 moves y - 1, 4 moves x + 1, 8 moves
        // x - 1. Each entry records the cell before the move, so start (5,5) with codes 4, 4 gives
        // (5,5), (6,5).
        path = new int[pathDirs.size()][2];

        for (int i = 0; i < pathDirs.size(); i++) {
            // Codes are stored as strings and parsed back here.
            switch (Integer.parseInt(pathDirs.elementAt(i).toString())) {
                case 1:
                    path[i][0] = x;
                    path[i][1] = y++;
                    break;
                case 2:
                    path[i][0] = x;
                    path[i][1] = y--;
                    break;
                case 4:
                    path[i][0] = x++;
                    path[i][1] = y;
                    break;
                case 8:
                    path[i][0] = x--;
                    path[i][1] = y;
                    break;
            }
        }

        pathDirs = null;
        pathSteps = null;

        return path;
    }

    /**
     * Prunes a branch once depth reaches bestCost. On the goal, the current steps become the new
     * best route.
     */
    void search(int x, int y, int dir) {
        System.out.println("----------------------");

        System.out.println("dir=" + dir);
        System.out.println("X=" + x + "    Y=" + y);
        depth++;
        if (depth >= bestCost) {
            depth--;
            return;
        }


        // The target must be a Walker, or the cast throws.
        if (!screen.isWalkable(x, y, (Walker) target)) {
            depth--;
            return;
        }

        pathSteps.addElement("" + dir);
        if (x == goalX && y == goalY) {
            bestCost = depth;
            pathDirs.removeAllElements();
            // The first step is the code the search began with, not a move.
            for (int i = 1; i < pathSteps.size(); i++) {
                pathDirs.addElement(pathSteps.elementAt(i));
            }
            pathSteps.removeElementAt(pathSteps.size() - 1);
            depth--;
            return;
        }

        // dir names the move that led here, and the move that would undo it is skipped. Arriving
        // with 2 (from y - 1) never steps straight back to y + 1.
        if (dir != 1) {
            search(x, y - 1, 2);
        }
        if (dir != 2) {
            search(x, y + 1, 1);
        }
        if (dir != 4) {
            search(x - 1, y, 8);
        }
        if (dir != 8) {
            search(x + 1, y, 4);
        }
        pathSteps.removeElementAt(pathSteps.size() - 1);
        depth--;
    }

    // Function which actually finds a path, given two sets of coordinates
    public int[][] findPath(int startX, int startY, int destX, int destY) {
        // If the start is outside of the boundaries of the map, stop execution..
        if (startX < 0) {
            // Returns null for a start off the map or when no route is found. Otherwise returns
            // the cells from the destination back to the start, excluding the start. Start (2,2)
            // to (4,2) gives {(4,2), (3,2)}.
            return null;
        }
        // nodes.length is the column count and nodes[0].length the row count.
        if (startX >= nodes.length) {
            return null;
        }
        if (startY < 0) {
            return null;
        }
        if (startY >= nodes[0].length) {
            return null;
        }

        // Delete the content of the two lists, which contain the nodes we need to calculate the path
        openList.removeAllElements();
        closedList.removeAllElements();

        Node current;
        Node neighbour;
        Node start = nodes[startX][startY];     // Node where the search starts, at position (startX,startY)

        start.gCost = 0;

        start.hCost = (byte) (Math.abs(start.x - destX) + Math.abs(start.y - destY));
        start.fCost = (start.gCost + start.hCost);
        // The start is its own parent; the backtrack loop also stops at a self-parented node.
        start.parent = start;

        openList.addElement(start);
        int[][] path = null;

        // Offsets of the adjacent squares - up, left, right and down
        int[][] direction =
                {
                    {0, -1}, {-1, 0}, {1, 0}, {0, 1}
                };

        try {
            do {

                current = lowestCostNode(openList);
                // Move the node with the lowest f-cost from the open list to the closed list
                openList.removeElement(current);
                closedList.addElement(current);
                for (int i = 0; i < direction.length; i++) {
                    // Only neighbours inside the map border are considered
                    if (
                            (
                            current.y + direction[i][1] >= 1 && current.y + direction[i][1] <= screen.map.rows - 2
                            && current.x + direction[i][0] >= 1 && current.x + direction[i][0] <= screen.map.cols - 2
                            )) {

                        neighbour = nodes[current.x + direction[i][0]][current.y + direction[i][1]];

                        if (closedList.contains(neighbour)) {
                            continue;
                        }

                        // Collision is tested with the target's box at the neighbour tile's pixel
                        // origin plus the sprite offset. Tile (3,2) with 16-pixel tiles and offset
                        // (4,8) tests pixel (52,40).
                        IntRange range = Animation.getCollisionBox(screen.getSprite(target), target.x, target.y);

                        int px = neighbour.x * TileMap.tileWidth + range.offsetX;
                        int py = neighbour.y * TileMap.tileHeight + range.offsetY;

                        if (screen.getCollision(px, py, range.boxWidth, range.boxHeight, (Walker) target) != 0) {
                            continue;
                        }

                        int cost = current.gCost;
                        // With only the four straight offsets, every step adds 16. The 32 case
                        // applies only to diagonal offsets.
                        if (direction[i][0] != 0 && direction[i][1] != 0) {
                            cost += 32;
                        } else {
                            cost += 16;
                        }

                        if (!openList.contains(neighbour)) {
                            openList.addElement(neighbour);

                            neighbour.parent = current;
                            neighbour.gCost = cost;

                            neighbour.hCost = (byte) (Math.abs(neighbour.x - destX) + Math.abs(neighbour.y - destY));
                     
                            neighbour.fCost = (neighbour.gCost + neighbour.hCost);
                          
                        } else if (cost < neighbour.gCost) {
                            neighbour.parent = current;
                            neighbour.gCost = cost;

                            neighbour.hCost = (byte) (Math.abs(neighbour.x - destX) + Math.abs(neighbour.y - destY));
                            neighbour.fCost = (neighbour.gCost + neighbour.hCost);
                        }
                    }
                }
                // Destination reached: walk back over the parents to build the path
                if (current.x == destX && current.y == destY) {
                    Vector pathX = new Vector();
                    Vector pathY = new Vector();
                    while (true) {
                        if (current.x == startX && current.y == startY) {
                            break;
                        }

                        if (current.parent == current) {
                            break;
                        }

                        pathX.addElement(new Integer(current.x));
                        pathY.addElement(new Integer(current.y));
                        current = current.parent;
                    }
                    path = new int[pathX.size()][2];
                    for (int i = 0; i < pathX.size(); i++) {
                        path[i][0] = ((Integer) pathX.elementAt(i)).intValue();
                        path[i][1] = ((Integer) pathY.elementAt(i)).intValue();
                    }
                    pathX = null;
                    pathY = null;
                    break;
                }

            } // While the openlist isn't empty, continue execution of the code
            while (!openList.isEmpty());
        } catch (Exception e) {
            // Exceptions are printed, and the method returns null unless a path was already built.
            e.printStackTrace();
        }

        return path;
    }

    /**
     * Method which goes through every node in the openList and gets the node with the lowest f-cost. If two or more
     * nodes share the lowest f-cost, the first of them is returned
     *
     * @param nodeList the open set (openList) as a vector of nodes from a certain point
     * @return Node the node with the lowest f-cost
     */
    public Node lowestCostNode(Vector nodeList) {
        // Returns null for an empty list.
        int smallestFCost = Integer.MAX_VALUE;
        Node lowestFCostNode = null;
        for (int i = 0; i < nodeList.size(); i++) {
            int tempFCost = ((Node) (nodeList.elementAt(i))).fCost;

            if (smallestFCost > tempFCost) {
                lowestFCostNode = (Node) (nodeList.elementAt(i));
                smallestFCost = tempFCost;
            }
        }

        return lowestFCostNode;
    }

    /**
     * Looks up the node with the lowest f-cost in the list; the result is not used and the list is left unchanged
     */
    public void sortNodes(Vector nodeList) {
        int smallestFCost = Integer.MAX_VALUE;
        Node lowestFCostNode = null;
        for (int i = 0; i < nodeList.size(); i++) {
            int tempFCost = ((Node) (nodeList.elementAt(i))).fCost;

            if (smallestFCost > tempFCost) {
                lowestFCostNode = (Node) (nodeList.elementAt(i));
                smallestFCost = tempFCost;
            }
        }
    }

    /**
     * Class which works as a container for a node, which has an x- and y-position and an f-, g- and h-cost.
     */
    class Node {

        public int x, y;
        public Node parent;
        public int gCost = (byte) (0);
        public byte hCost = (byte) (0);
        public int fCost = 0;

        /**
         * The constructor of the node
         *
         * @param x the column of the node
         * @param y the row of the node
         */
        public Node(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
