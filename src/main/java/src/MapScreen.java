/*
 * Runs the title and main-menu screen as a state machine over menu nodes kept in a Hashtable keyed
 * by each node's localized string. Each node links to a parent and to next and previous siblings,
 * and those links form rings. refreshPath fills a bounded queue with the current node and its
 * active siblings; drawNodeMap drains that queue each frame to draw the ring around the selection,
 * then refills it. handleKey moves around the ring, climbs to a parent, or follows a node's
 * action, which is either another node or a negative command. setState prepares each state and can
 * start a panel resize that blocks input until paint finishes it.
 */
package src;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
  implements GameObject, Palette, Tables, Stage, Selectable
{
  /**
   * Owner used to quit the game and to switch screens when the level-start sweep closes.
   */
  private GameCanvas canvas;
  /**
   * Menu nodes as int arrays keyed by GameCanvas.getString(id), so initNodes must rebuild the
   * table after a language change.
   */
  private Hashtable nodes;
  /**
   * Node under the selector; its slots follow the addNode layout.
   */
  private int[] currentNode;
  public Image[] backImages;
  public Image titleImage;
  /**
   * 0 is the title, 1 the menu, 2 the credits, 3 and 4 a slide toward the next or previous
   * sibling, 5 to 9 scrolling texts, and 10 the level-start sweep.
   */
  public int state;
  /**
   * While true the panel height is animating and handleKey ignores input.
   */
  public boolean transitioning;
  /**
   * Text scrolled in state 2.
   */
  private String credits = 
    "Great Legends:\nRobin Hood in The Crusades \n" + 
    "v" + GameCanvas.version + "\n" + 
    "support@studio.example\n" + 
    "studio.example\n" + 
    "\n" + 
    "\n" + 
    "\n" + 
    "PRODUCER\n" + 
    "Sam Carter\n" + 
    "\n" + 
    "LEAD PROGRAMMER\n" + 
    "Lee Norton\n" + 
    "\n" + 
    "PROGRAMMING\n" + 
    "Pat Hughes\n" + 
    "Chris Dalton\n" + 
    "Jordan Blake\n" + 
    "\n" + 
    "TECH PROGRAMMING\n" + 
    "Taylor Reed\n" + 
    "Casey Morgan\n" + 
    "\n" + 
    "LEAD DESIGNER\n" + 
    "Sam Carter\n" + 
    "\n" + 
    "ART DIRECTOR\n" + 
    "Jamie Foster\n" + 
    "\n" + 
    "ART\n" + 
    "Drew Parker\n" + 
    "Kim Walsh\n" + 
    "Dana Brooks\n" + 
    "Avery Stone\n" + 
    "Riley Grant\n" + 
    "\n" + 
    "QA Team Leader\n" + 
    "Quinn Harper\n" + 
    "\n" + 
    "QA TEAM\n" + 
    "Sky Bennett\n" + 
    "Eli Turner\n" + 
    "\n" + 
    "PORTING\n" + 
    "Max Holden\n" + 
    "Ray Collins\n" + 
    "\n" + 
    "COMPOSER\n" + 
    "Noel Fisher\n" + 
    "\n" + 
    "EXECUTIVE\n" + 
    "PRODUCER\n" + 
    "Val Hart";
  /**
   * The sweep arc is centerX wide, and arcX centers it on centerX.
   */
  private static final int arcWidth = GameCanvas.centerX;
  private static final int arcX = GameCanvas.centerX - (arcWidth >> 1);
  /**
   * elapsed and sweepAngle drive the state 10 arc; arrowTime animates the selection arrows.
   */
  private int elapsed;
  private int sweepAngle;
  private int arrowTime;
  /**
   * String ids for the three branch entries: 132 to 134 once the matching saveData flag is 1,
   * otherwise 37 to 39.
   */
  private static int[] branchSlots = new int[3];
  public static int rowHeight;
  public static int rowSpacing;
  public static int nodeWidth;
  public static int nodeInnerWidth;
  public static int nodeX;
  public static int nodeTextX;
  public static int nodeHeight;
  public static int nodeY;
  /**
   * Panel height when setState ran, and the height the resize moves toward.
   */
  public static int prevHeight;
  public static int targetHeight;
  public static int labelY;
  /**
   * Id popped first in the last drawn frame, which is the current node; state 10 redraws this
   * label.
   */
  public static int selectedNode;
  /**
   * stepTime sums paint deltas in the current state; a slide ends once it passes stepLimit.
   */
  public static int stepTime;
  public static int stepLimit;
  private static int baseWidth;
  /**
   * FIFO of up to ten node ids: the current node first, then its active siblings in next order.
   * Empty slots hold -1.
   */
  public int[] stack = new int[10];
  public int stackSize = 0;

  public static int introOffset;
  public static int introY;
  public static int introTime = 0;

  /**
   * Builds the node table and selects node 2, then loads images and derives the panel layout from
   * the font heights and panel width 0. nodeHeight starts at a single title row, so the first
   * setState(1) grows the panel.
   */
  public MapScreen(GameCanvas canvas)
  {
    this.canvas = canvas;
    initNodes();
    this.transitioning = false;
    moveToNode(2);
    if (this.backImages == null)
    {
      this.backImages = new Image[2];
      this.backImages[0] = GameCanvas.loadImage("BACK", 0);
      this.backImages[1] = GameCanvas.loadImage("BACK", 1);
      this.titleImage = GameCanvas.loadImage("GLRH", 0);
      // Starting the intro at minus the title height keeps the title fully above the screen at
      // first.
      introOffset = -this.titleImage.getHeight();
    }
    GameCanvas.setFont(GameCanvas.titleFont);
    rowHeight = GameCanvas.fontHeight;
    GameCanvas.setFont(GameCanvas.textFont);
    rowSpacing = GameCanvas.fontHeight;
    nodeWidth = GameCanvas.panelWidths[0];
    nodeInnerWidth = nodeWidth - GameCanvas.marginWidth;
    nodeX = GameCanvas.centerX - (nodeWidth >> 1);
    nodeTextX = nodeX + GameCanvas.marginX;
    nodeHeight = GameCanvas.marginHeight + rowHeight;
    nodeY = GameCanvas.centerY - (nodeHeight >> 1);
    baseWidth = nodeWidth - GameCanvas.marginWidth;
    this.arrowTime = 0;
  }

  /**
   * Rebuilds every node from saveData. It runs at construction and after a language change,
   * because the keys are localized strings.
   */
  private void initNodes()
  {
    initNodeTable();

    boolean anyUnlocked = false;
    // saveData[4..6] flag each branch as reached, and each flag decides which string id stands for
    // that branch.
    branchSlots[0] = (GameCanvas.saveData[4] == 1 ? 132 : 37);
    branchSlots[1] = (GameCanvas.saveData[5] == 1 ? 133 : 38);
    branchSlots[2] = (GameCanvas.saveData[6] == 1 ? 134 : 39);
    GameCanvas.levelSelection[0] = 0;
    for (int i = 0; i < 3; i++)
      if (GameCanvas.saveData[(4 + i)] == 1)
        anyUnlocked = true;
    addNode(51, 1, 58, 101, 41, 0);
    addNode(0, 1, -21, 101, 51, 2);
    // Node 2 opens the branch list once any branch flag is set; otherwise it goes straight to node
    // 103.
    addNode(2, 1, (anyUnlocked ? branchSlots[0] : 103), 101, 0, 107);
    addNode(107, 1, 135, 101, 2, 41);
    addNode(41, 1, 101, 101, 107, 51);
    // Branch entries are active only after some flag is set. An unflagged entry leads to 103 and a
    // flagged one to 27.
    addNode(branchSlots[0], anyUnlocked ? 1 : 0, branchSlots[0] == 37 ? 103 : 27, 2, branchSlots[2], branchSlots[1]);     
    addNode(branchSlots[1], anyUnlocked ? 1 : 0, branchSlots[1] == 38 ? 103 : 27, 2, branchSlots[0], branchSlots[2]);     
    addNode(branchSlots[2], anyUnlocked ? 1 : 0, branchSlots[2] == 39 ? 103 : 27, 2, branchSlots[1], branchSlots[0]);     
    // 27 and 100 form a two-node ring under the first branch slot; 27 starts a level through
    // command -2.
    addNode(27, 1, -2, branchSlots[0], 100, 100);    
    addNode(100, 1, 32, branchSlots[0], 27, 27);    
    // 36, 103 and 48 start a level. handleKey rewrites their parent to the chosen branch, so back
    // returns there.
    addNode(36, 1, -2, 2, 48, 103);     
    addNode(103, 1, -2, 2, 36, 48);     
    addNode(48, 1, -2, 2, 103, 36);     
    addNode(32, 1, 100, 100, 33, 33);     
    addNode(33, 1, 103, 100, 32, 32);     
    addNode(6, 1, 131, 107, 69, 135);     
    addNode(135, 1, 137, 107, 6, 148);     
    addNode(148, 1, 150, 107, 135, 69);     
    addNode(69, 1, 63, 107, 148, 6);     
    addNode(58, 1, -16, 51, 56, 60);     
    addNode(60, 1, -17, 51, 58, 57);     
    addNode(57, 1, -18, 51, 60, 59);     
    addNode(59, 1, -19, 51, 57, 56);     
    addNode(56, 1, -20, 51, 59, 58);     
    // The option pairs under 6, 135 and 148 each write one saveData field through commands -3 to
    // -8.
    addNode(131, 1, -3, 6, 1, 1);     
    addNode(1, 1, -4, 6, 131, 131);     
    addNode(137, 1, -5, 135, 136, 136);     
    addNode(136, 1, -6, 135, 137, 137);  
    addNode(150, 1, -7, 148, 149, 149);     
    addNode(149, 1, -8, 148, 150, 150);
    for (int i = 0; i < 6; i++){
    	// Six language nodes, 63 to 68, form a ring, and command -9 - i selects language i. For i
    	// = 0, next is 64 and previous is 68.
    	addNode(63 + i, 1, -9 - i, 69, 63 + (i + 1) % 6, 63 + (i + 6 - 1) % 6);
    }	     

    // 101 is the parent of the top ring. It forms a ring with 152: 152 quits, and 101 returns to
    // node 41.
    addNode(101, 1, 41, 41, 152, 152);    
    addNode(152, 1, -15, 41, 101, 101);  
  }

  private void initNodeTable()
  {
    this.nodes = new Hashtable();
  }

  // Node layout: id, active flag, select target (negative values are menu actions), parent, next, previous
  private void addNode(int id, int active, int action, int parent, int next, int previous)
  {
    int[] mapNode = new int[7];
    mapNode[0] = id;     
    mapNode[1] = active;  
    mapNode[2] = action;  
    mapNode[3] = parent;  
    mapNode[4] = next;  
    mapNode[5] = previous;   
    this.nodes.put(GameCanvas.getString(id), mapNode);
  }

  /**
   * Prepares the new state and times it. stepTime restarts, and stepLimit is 250 when re-entering
   * the same state, 200 for a slide and 1000 otherwise. A height transition starts when the target
   * differs from the current nodeHeight.
   */
  public final void setState(int state)
  {
    // Captures the live height, so a new transition can start from the middle of another.
    prevHeight = nodeHeight;
    switch (state)
    {
    case 0:  
      this.transitioning = false;
      GameCanvas.keyState = 0;
      break;
    case 1:  	  	
      introY = 0;
      introTime = GameCanvas.durations[0];
      // The panel fits a title row plus one row per queued node; five siblings give marginHeight +
      // rowHeight + 5 * rowSpacing.
      targetHeight = (GameCanvas.marginHeight + rowHeight + this.stackSize * rowSpacing);
      // The move for a slide happens only here, after its animation ends. Inactive siblings are
      // skipped along the next link for 3 or the previous link for 4.
      if ((this.state == 3) || (this.state == 4))
      {
        int[] node = findNode(this.currentNode[((this.state == 3) ? 4 : 5)]);        
        while (node[1] == 0)
          node = findNode(node[((this.state == 3) ? 4 : 5)]);        
        moveToNode(node[0]);
      }
      break;
    case 2:  
      GameCanvas.scrollText = this.credits;
      // scrollPosition is shifted left 10 bits, the same scale that drawNodeMap removes with >>
      // 10.
      GameCanvas.scrollPosition = (rowHeight + GameCanvas.marginHeight - GameCanvas.panelHeights[2] << 10);
      GameCanvas.softKeyMode = 3;
      targetHeight = GameCanvas.panelHeights[2];
      break;
    case 5:  
    case 6:  
    case 7:  
    case 8:  
    case 9:
      // States 5 to 9 pick string ids 192, 55, 53, 54 and 52, in that order.
      GameCanvas.scrollText = GameCanvas.getString(state == 5 ? 192 : state == 6 ? 55 : state == 7 ? 53 : state == 8 ? 54 : 52);
      GameCanvas.scrollPosition = (rowHeight + GameCanvas.marginHeight - GameCanvas.panelHeights[1] << 10);
      GameCanvas.softKeyMode = 3;
      targetHeight = GameCanvas.panelHeights[1];
      break;
    case 10:
      this.sweepAngle = (this.elapsed = 0);      
      // levelSelection[1] becomes -1, 0 or 1 for nodes 36, 103 and 48; levelSelection[0] was set
      // when a branch was chosen.
      GameCanvas.levelSelection[1] = (byte)(this.currentNode[0] == 36 ? -1 : this.currentNode[0] == 103 ? 0 : 1);      
      // Reaching a level start sets the branch flag, which initNodes later uses to activate the
      // branch entries.
      if (GameCanvas.saveData[(4 + GameCanvas.levelSelection[0])] == 0)
        GameCanvas.saveData[(4 + GameCanvas.levelSelection[0])] = 1;
    }
    stepTime = 0;
    if (this.state == state)
      stepLimit = 250;
    else if ((state == 3) || (state == 4))
      stepLimit = 200;
    else
      stepLimit = 1000;    
    // State 0 never resizes the panel, and states 3, 4 and 10 keep the previous targetHeight.
    if ((state != 0) && (prevHeight != targetHeight))
      this.transitioning = true;    
    GameCanvas.keyState = 0;
    this.state = state;
  }

  /**
   * Frees the background images and drops the title and scroll text. paint reads backImages, so
   * drawing needs a new MapScreen after this.
   */
  public final void release()
  {
    GameCanvas.releaseImages(this.backImages);
    this.backImages = null;
    this.titleImage = null;
    GameCanvas.scrollText = null;
    System.gc();
  }

  /**
   * Input is dropped while transitioning. In the menu, keys 32 or 64 follow the current node's
   * action, 128 climbs to the nearest active parent, and 2 and 4 start slides toward the next and
   * previous sibling.
   */
  public final void handleKey(int key)
  {
	  int language;
    if (this.transitioning)
      return;    
    switch (this.state)
    {
    case 0: 
      if (GameCanvas.keyState != 0)
      {
        // A key during the title intro is ignored until introTime reaches durations[0].
        if (introTime < GameCanvas.durations[0])
          return;        
        setState(1);
      }      
      break;
    case 1:
      if ((GameCanvas.isKeyPressed(32)) || (GameCanvas.isKeyPressed(64)))
      {
        boolean done = false;
        int[] node = this.currentNode;
        // Follows action links until it reaches an active node or a negative command; when a
        // target is inactive, its own action is tried next.
        while (!done)
          if (node[2] >= 0)
          {
            // Choosing a branch entry records its index from 0 to 2 (133 or 38 gives 1) and makes
            // it the parent of the three level-start nodes.
            if (((this.currentNode[0] >= 132) && (this.currentNode[0] <= 134)) || ((this.currentNode[0] >= 37) && (this.currentNode[0] <= 39)))
            {
              GameCanvas.levelSelection[0] = (byte)(this.currentNode[0] - ((this.currentNode[0] >= 132) && (this.currentNode[0] <= 134) ? 132 : 37));
              setNodeField(36, 3, this.currentNode[0]);
              setNodeField(103, 3, this.currentNode[0]);
              setNodeField(48, 3, this.currentNode[0]);
            }            
            node = findNode(node[2]);            
            if (node[1] == 1)
            {
              moveToNode(node[0]);
              // Re-entering state 1 resizes the panel for the new sibling count, with stepLimit
              // 250.
              setState(this.state);
              done = true;
            }
          } else {        	  
            // negative targets are menu actions
            switch (node[2])
            {
            case -22:
              setNodeField(100, 1, 1);
              break;
            case -2:  
              setState(10);
              break;
            case -3:  
              GameCanvas.saveData[0] = 0;
              break;
            case -4:  
              GameCanvas.saveData[0] = 1;
              break;
            case -5:
              GameCanvas.saveData[1] = 1;
              GameCanvas.saveSettings();
              GameCanvas.playSound(6, true);
              break;   
            case -6:
              GameCanvas.disableSound();
              break;       
            case -7:
              GameCanvas.saveData[2] = 1;
              GameCanvas.saveSettings();
              GameCanvas.vibrate(500);
              break;
            case -8:
              GameCanvas.saveData[2] = 0;
              GameCanvas.saveSettings();
              break;
            case -9:  
          	case -10:  
            case -11:  
            case -12:  
            case -13:  
            case -14:      
            	// Commands -9 to -14 pick languages 0 to 5, so -11 gives 2. The nodes are then
            	// rebuilt, because their keys are localized strings.
            	language = Math.abs(node[2]) - 9;           	
            	GameCanvas.setLanguage((byte) language);
            	GameCanvas.saveSettings();
            	initNodes();
            	break;
            case -15:  
              this.canvas.quit();
              break;
            case -16:  
              setState(5);
              break;
            case -17:  
              setState(6);
              break;
            case -18:  
              setState(7);
              break;
            case -19:  
              setState(8);
              break;
            case -20:  
              setState(9);
              break;
            case -21:  
              setState(2);
              break;
        }            
              done = true;
            }          
      }
      else if (GameCanvas.isKeyPressed(128))
      {
        // Top-level nodes have parent 101, so back from them reaches the 101 and 152 ring.
        if (this.currentNode[3] >= 0)
        {
          int[] node = findNode(this.currentNode[3]);          
          // Inactive parents are skipped by climbing further.
          while (node[1] == 0)
            node = findNode(node[3]);
          moveToNode(node[0]);
          setState(this.state);
        }      
      }
      else if (GameCanvas.isKeyPressed(2))
        setState(3);
      else if (GameCanvas.isKeyPressed(4))
        setState(4);     
      break;
    case 2:  
    case 5:  
    case 6:  
    case 7:  
    case 8:  
    case 9:
      // Text states compare the raw key code instead of calling isKeyPressed; back stops the
      // scrolling and returns to the menu.
      if (key == 128)
      {
        GameCanvas.textScrolling = false;
        setState(1);
      }
      break;      	      
    }  
  }

  /**
   * Appends at stackSize; when ten ids are already queued, it drops the id and returns false.
   */
  private boolean pushNode(int nodeId)
  {
    if (this.stackSize < 10)
    {
      this.stack[this.stackSize] = nodeId;
      this.stackSize += 1;
      return true;
    }    
    return false;
  }

  /**
   * Removes the oldest entry, shifts the rest down and clears the freed slot. It returns -1 when
   * empty, which drawNodeMap uses to stop.
   */
  private int popNode()
  {
    if (this.stackSize > 0)
    {
      int i = this.stack[0];
      this.stackSize -= 1;
      for (int j = 0; j < this.stackSize; j++)
        this.stack[j] = this.stack[(j + 1)];
      this.stack[this.stackSize] = -1;
      return i;
    }
    
    return -1;
  }

  private void clearStack()
  {
    for (int i = 0; i < 10; i++)
      this.stack[i] = -1;    
    this.stackSize = 0;
  }

  /**
   * Draws the menu panel and, once its height has settled, its contents. It drains the node queue
   * and ends with refreshPath to refill it, so later reads of stackSize see the full ring. While
   * transitioning it only resizes the panel.
   */
  private void drawNodeMap(Graphics graphics, int delta)
  {
    GameCanvas.drawPanel(true, GameCanvas.theme, nodeX, nodeY, nodeWidth, nodeHeight);
    GameCanvas.setFont(GameCanvas.titleFont);
    // The heading is a fixed string for each non-menu state. Otherwise it is the parent's label,
    // with 71 for parent 101 and the chosen branch's id for branch children.
    GameCanvas.drawStringId(this.state != 1 && this.state != 3 && this.state != 4 && this.state != 10 ? (this.state == 2 ? 29 : this.state == 5 ? 58 : this.state == 6 ? 60 : this.state == 7 ? 57 : this.state == 8 ? 59 : this.state == 9 ? 56 : 105) : (this.currentNode[3] == 101 ? 71 : this.currentNode[3] == branchSlots[0] ? 132 + GameCanvas.levelSelection[0] : findNode(this.currentNode[3])[0]), nodeX + (nodeWidth >> 1), nodeY + GameCanvas.titleOffsetY, 1);
    if (!this.transitioning)
    {
      int i = nodeY + GameCanvas.titleOffsetY + rowHeight;
      int j = nodeHeight - GameCanvas.marginHeight - rowHeight;
      short k = GameCanvas.panelHeights[0];
      GameCanvas.setFont(GameCanvas.textFont);
      switch (this.state)
      {
      case 1:
      case 10:
        break;
      case 2:  
      case 5:  
      case 6:  
      case 7:  
      case 8:  
      case 9:
        GameCanvas.updateScroll(delta);
        graphics.setClip(nodeTextX, i, nodeInnerWidth, j);
        // When drawScrollText returns true the text is finished, and the screen goes back to the
        // menu.
        if (GameCanvas.drawScrollText(GameCanvas.scrollText, nodeTextX, i, nodeInnerWidth, j, GameCanvas.scrollPosition >> 10 | 0x3, 5))
        {
          setState(1);
          return;          
        }
        graphics.setColor(GameCanvas.colorTable[1]);
        // The fades cover a strip panelHeights[0] tall at the top and bottom of the text area.
        GameCanvas.drawFade(nodeTextX, i, nodeInnerWidth, k);
        graphics.setClip(nodeTextX, i, nodeInnerWidth, j);
        GameCanvas.drawFade(nodeTextX, i + j - k, nodeInnerWidth, k);        
        return;
      case 3:
      case 4:
        this.stepTime += delta;
        // Ending a slide calls setState(1), which performs the actual move.
        if (this.stepTime > this.stepLimit)
          setState(1);        
        break;
      default:
        return;        
      }
      // m is 1 only for a two-node ring, where the wrapped row in state 3 sits one row above.
      int m = this.stackSize == 2 ? 1 : 0;
      // Centers the current label: an even queue size lifts it by a full row and an odd one by
      // half a row.
      labelY = (nodeY + (nodeHeight + rowHeight >> 1) - ((this.stackSize & 0x1) == 0 ? GameCanvas.fontHeight : GameCanvas.fontHeight >> 1));
      graphics.setClip(0, nodeY + GameCanvas.titleOffsetY + rowHeight, GameCanvas.screenWidth, nodeHeight - GameCanvas.marginHeight - rowHeight);
      if ((this.state == 1) || (this.state == 10))
      {
        if (GameCanvas.selectionFlag) {}
      }
      else
        labelY += GameCanvas.fontHeight * this.stepTime / this.stepLimit * (this.state == 3 ? 1 : -1);      
      int s1;
      selectedNode = s1 = popNode();
      GameCanvas.screenGraphics.setColor(GameCanvas.colorTable[themeColors[GameCanvas.theme][3]]);
      drawNodeLabel(s1, labelY);     
      // n counts the current row plus the next siblings drawn above it. With five nodes, four
      // remain after the first pop and n is 3: two next siblings go one and two rows up, and the
      // last two go below, with the nearest previous sibling directly under the current one.
      int n = (this.stackSize >> 1) + (this.stackSize > 1 ? 1 : 0);      
      for (int i1 = 1; i1 < n; i1++)
      {        
        s1 = popNode();
        drawNodeLabel(s1, labelY - i1 * GameCanvas.fontHeight);
      }
      
      // In state 4 the list moves up, so the farthest next sibling is drawn again below the lowest
      // row to fill the entering row.
      if ((s1 != -1) && (this.state == 4))
      {
        drawNodeLabel(s1, labelY + (this.stackSize + 1) * GameCanvas.fontHeight);
        
      }
      int i1 = popNode();
      // In state 3 the list moves down, so the first node of the lower group is also drawn above
      // the top row.
      if ((i1 != -1) && (this.state == 3))
      {
        drawNodeLabel(i1, labelY - (m != 0 ? GameCanvas.fontHeight : n * GameCanvas.fontHeight));
      }
      for (; i1 != -1; i1 = popNode())
      {
        drawNodeLabel(i1, labelY + (this.stackSize + 1) * GameCanvas.fontHeight);
        
      }
      if (this.state == 1)
      {
        // The arrows sit on either side of the selected label, half the label width plus arrowGap
        // away from center.
        int i2 = GameCanvas.stringWidth(GameCanvas.getString(selectedNode)) + GameCanvas.arrowGap;
        int i3 = i2 >> 1;        
        GameCanvas.arrowSprite.draw(graphics, GameCanvas.centerX - i3, labelY + (GameCanvas.fontHeight >> 1), 0, GameCanvas.arrowSprite.frame(0, this.arrowTime += delta));
        GameCanvas.arrowSprite.draw(graphics, GameCanvas.centerX + i3, labelY + (GameCanvas.fontHeight >> 1), 1, GameCanvas.arrowSprite.frame(0, this.arrowTime += delta));
       
      }
      if ((this.state == 3) || (this.state == 4))
      {
        graphics.setColor(GameCanvas.colorTable[1]);
        graphics.setClip(nodeTextX, i, nodeInnerWidth, j);
        GameCanvas.drawFade(nodeTextX, i, nodeInnerWidth, k);
        graphics.setClip(nodeTextX, i, nodeInnerWidth, j);
        GameCanvas.drawFade(nodeTextX, i + j - k, nodeInnerWidth, k);        
      }
      // Refills the queue that the pops above emptied.
      refreshPath();
    }
    else
    {
      this.stepTime += delta;
      if (prevHeight < targetHeight)
      {
        // Each frame grows the panel by stepTime >> 5, so growth speeds up: at 32 per frame it
        // moves 1, 2, 3 and so on until clamped to targetHeight.
        nodeHeight += (this.stepTime >> 5);        
        if (nodeHeight > targetHeight)
          nodeHeight = targetHeight;        
      }
      else if (prevHeight > targetHeight)
      {
        nodeHeight -= (this.stepTime >> 5);        
        if (nodeHeight < targetHeight)
          nodeHeight = targetHeight;        
      }
      // Keeps the panel vertically centered while it resizes.
      nodeY = (GameCanvas.centerY - (nodeHeight >> 1));      
      if (nodeHeight == targetHeight)
        this.transitioning = false;        
    }
  }

  /**
   * Draws a node's label centered at y, with an oval outline when isNodeUnlocked reports that the
   * option matches the stored setting.
   */
  private void drawNodeLabel(int nodeId, int y)
  {
    if (isNodeUnlocked(nodeId))
    {
      int i = nodeWidth - GameCanvas.marginWidth;
      GameCanvas.screenGraphics.drawArc(GameCanvas.centerX - (i >> 1), y + 2, i, GameCanvas.fontHeight - 4, 0, 360);
    }
    GameCanvas.drawString(GameCanvas.getString(nodeId), GameCanvas.centerX, y, 5);
  }

  /**
   * True only for option nodes whose value equals the current saveData entry, for example node 65
   * when saveData[3] is 2; every other id gives false.
   */
  private static boolean isNodeUnlocked(int nodeId)
  {
    switch (nodeId)
    {
    case 1:
      if (GameCanvas.saveData[0] == 1)
        return true;      
      return false;
    case 63:
    case 64:
    case 65:
    case 66:
    case 67:
    case 68:
      if (GameCanvas.saveData[3] == nodeId - 63)
        return true;      
      return false;
    case 131:
      if (GameCanvas.saveData[0] == 0)
        return true;      
      return false;
    case 136:
      if (GameCanvas.saveData[1] == 0)
        return true;      
      return false;
    case 137:
      if (GameCanvas.saveData[1] == 1)
        return true;      
      return false;
    case 149:
      if (GameCanvas.saveData[2] == 0)
        return true;      
      return false;
    case 150:
      if (GameCanvas.saveData[2] == 1)
        return true;      
      return false;
    }
    
    return false;
  }

  /**
   * Draws the background, then the title intro or the menu panel, then the soft keys for the
   * state. In state 10 it also animates the level-start arc and switches screens when the arc
   * closes.
   */
  public final void paint(Graphics graphics, int delta)
  {
    GameCanvas.resetClip();
    if ((this.state == 0) || (this.state == 1) || (this.state == 10) || (this.state == 2) || (this.state == 5) || (this.state == 6) || (this.state == 7) || (this.state == 8) || (this.state == 9) || (this.state == 3) || (this.state == 4))
    {
      int i = this.state == 0 ? 1 : 0;     
      // Background image 0 is for the title state and image 1 for all others. It is centered on
      // the background point, with its top clamped to 0.
      graphics.drawImage(this.backImages[(i != 0 ? 0 : 1)], GameCanvas.backgroundX - (this.backImages[(i != 0 ? 0 : 1)].getWidth() >> 1), Math.max(GameCanvas.backgroundY - (this.backImages[(i != 0 ? 0 : 1)].getHeight() >> 1), 0), 0);      
      int j = introTime < GameCanvas.durations[0] ? 1 : 0;      
      if (j != 0)
      {
        introTime += delta;
        // Eases the title from introOffset to 0 along a square curve. With durations[0] of 1000
        // and introTime 500, introY is introOffset / 4.
        introY = introOffset * (introTime - GameCanvas.durations[0]) * (introTime - GameCanvas.durations[0]) / (GameCanvas.durations[0] * GameCanvas.durations[0]);
      }      
      if (i != 0)
      {
        graphics.drawImage(this.titleImage, GameCanvas.centerX - (this.titleImage.getWidth() >> 1), introY, 0);        
        if (j == 0)
        {
          GameCanvas.setFont(GameCanvas.textFont);
          // The prompt appears only after the intro ends, which is also when handleKey starts
          // accepting a key.
          GameCanvas.drawStringId(111, GameCanvas.centerX, GameCanvas.screenHeight - GameCanvas.fontHeight, 1);
        }
      }
      else
      {
        drawNodeMap(graphics, delta);
      }
    }
    
    switch (this.state)
    {
    case 1:
    case 3:
    case 4:
      GameCanvas.drawSoftKeys(graphics, 5, 4);
      break;      
    case 2:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
      GameCanvas.drawSoftKeys(graphics, GameCanvas.softKeyMode, 4);
      break;      
    case 10:
      this.elapsed += delta;
      // The arc closes over 1000 units of delta, so an elapsed of 500 gives 180 degrees.
      this.sweepAngle = (360 * this.elapsed / 1000);
      GameCanvas.setFont(GameCanvas.textFont);
      GameCanvas.resetClip();
      graphics.setColor(GameCanvas.colorTable[themeColors[GameCanvas.theme][3]]);
      graphics.drawArc(arcX, labelY, arcWidth, GameCanvas.fontHeight, 0, this.sweepAngle);
      // Clamped after drawing, so the switch below fires on the first frame at or past a full
      // circle.
      if (this.sweepAngle > 360)
        this.sweepAngle = 360;      
      GameCanvas.drawString(GameCanvas.getString(selectedNode), GameCanvas.centerX, labelY, 1);      
      // The target screen is 17, 18 or 19 for nodes 36, 103 and 48, and 20 otherwise.
      if (this.sweepAngle == 360)
        this.canvas.setScreen(this.currentNode[0] == 36 ? 17 : this.currentNode[0] == 103 ? 18 : this.currentNode[0] == 48 ? 19 : 20);      
    }
  }

  /**
   * Selects a node by id and rebuilds the queue. It returns false, keeping the old selection, when
   * no node has that id's string.
   */
  private final boolean moveToNode(int nodeID)
  {
    int[] node = findNode(nodeID);

    if (node != null)
    {
      this.currentNode = node;
      refreshPath();      
      return true;
    }    
    return false;
  }

  /**
   * Queues the current node, then walks the next links around the ring until it is back at the
   * start or reaches -1, adding only active nodes. pushNode cuts any ring longer than ten.
   */
  private final void refreshPath()
  {
    clearStack();
    pushNode(this.currentNode[0]);
    int[] node;
    for (int i = this.currentNode[4]; (
    (i != this.currentNode[0]) && (i != -1)); i = node[4]) {
      node = findNode(i);
      if (node[1] == 1)
        pushNode(i);
    }
  }

  /**
   * A lookup by an unknown id's string returns null from the Hashtable.
   */
  private final int[] findNode(int nodeId)
  {
    return (int[])this.nodes.get(GameCanvas.getString(nodeId));
  }

  /**
   * Overwrites one slot of an existing node; slot 3 is the parent and slot 1 the active flag.
   */
  private final void setNodeField(int nodeId, int field, int value)
  {
    int[] node = (int[])this.nodes.get(GameCanvas.getString(nodeId));
    
    node[field] = value;
  }
}
