/*
 * Runs a chain of full-screen drawing scenes, each a composition subclass, with the sketch
 * forwarding draw and mouse events to whichever one sits in live_composition. Scenes move on by
 * assigning a new object to that field, usually from a mouse handler. Strokes are kept in the
 * shared libraries (singleLineLibrary, lineLibrary, scrapeblockGroups), and backgroundColor and
 * loopCount carry across scenes. By default the chain runs singleline, then intersectors, then
 * multiblocks, and repeats until loopCount reaches 5, then goes to allLines, multiblocksrehash and
 * exit. Almost all drawing happens inside event handlers rather than draw(), so marks pile up
 * until a scene calls background.
 */
import processing.core.PApplet;
import processing.core.PVector;

public class stfaa2 extends PApplet {

composition live_composition;

/**
 * Each row is one stroke, kept as its chain of segments in drawing order.
 */
segment[][] singleLineLibrary = new segment[0][0];
/**
 * Holds the segments of every stroke released in intersectors, stored last point first; allLines
 * redraws them all.
 */
segment[][] lineLibrary = new segment[0][0];

/**
 * Each row holds the blocks from one multiblocks pass, added when that pass ends.
 */
scrapeblock[][] scrapeblockGroups = new scrapeblock[0][0];

int backgroundColor = 0;
/**
 * Counts finished multiblocks passes; it sets both the release count needed to end the next pass
 * and the step added to backgroundColor.
 */
int loopCount = 0;

public void setup(){
  size(displayWidth,displayHeight);
  noCursor();
  // Since draw() paints nothing, frames are never cleared automatically; each scene clears the
  // screen itself with background.
  noSmooth();
	 noFill();
  strokeWeight(1);
  strokeJoin(ROUND);
  frameRate(60);
  
  background(backgroundColor);
  // live_composition must be set before the first draw or event is forwarded.
  // The first argument after the sketch's name may start one of the scenes that the chain never reaches.
  String scene = args.length > 0 ? args[0] : "";
  if(scene.equals("dos")){
    live_composition = new dos();
  }else if(scene.equals("doubledraw")){
    live_composition = new doubledraw();
  }else if(scene.equals("lockedline")){
    live_composition = new lockedline();
  }else if(scene.equals("uno")){
    live_composition = new uno();
  }else if(scene.equals("polygonpush")){
    live_composition = new polygonpush();
  }else{
    live_composition = new singleline();
  }
}

public void draw(){
  live_composition.draw();
}

public void mouseMoved(){
  live_composition.mouseMoved();
}

public void mousePressed(){
  live_composition.mousePressed();
}

public void mouseDragged(){
  live_composition.mouseDragged();
}

public void mouseReleased(){
  live_composition.mouseReleased();
}

/**
 * PApplet.append returns a new array one longer, so callers must store the result back into their
 * field or the stroke is lost.
 */
public segment[][] addLineToLineLibrary(segment[] line, segment[][] library){
  return (segment[][])append(library, line);
} 

class allLines extends composition{
  int backgroundColor = 0;
  int strokeColor = 255;
  int segPosModifier = 0;
  
  allLines(){
  // Draws every stored stroke in black on white once; afterwards only a mouse press does anything,
  // by moving to multiblocksrehash.
  background(255);
  stroke(0);
  drawAllLines();
  } 
  public void draw(){

  }
  
  public void mouseMoved(){
    
  }
  
  public void mousePressed(){
    live_composition = new multiblocksrehash();
  } 
  
  public void mouseReleased(){
    
  }
  
  public void mouseDragged(){
    segPosModifier++;
  }
  
  public void drawAllLines(){
    
    for(segment[] line : lineLibrary){
      drawLineFromSegments(line);
    }
  }

  public void drawLineFromSegments(segment[] segs){
    // Both endpoints of every segment go into one open shape, and with noFill this draws a
    // connected polyline.
    beginShape();
    for(segment seg : segs){
      vertex(seg.x1,seg.y1);
      vertex(seg.x2,seg.y2);
    }
    endShape();  
  }


} 

// Base scene; the sketch forwards its input events to the active one.
class composition{
  
  public void draw(){
    
  } 

  public void mouseMoved(){
    
  }
  
  public void mousePressed(){
    
  } 
  
  public void mouseReleased(){
    
  }
  
  public void mouseDragged(){
    
  }
}

class dos extends composition{
  boolean drawLine = true;
  int releaseCount = -1;
  int gapCount = 0;
  dos(){
    stroke(255);
  }  
  public void draw(){

  }
  
  public void mousePressed(){
    

  } 
  
  /**
   * Sets whether the next stroke is shown; hidden runs grow by one each time. Tracing from
   * releaseCount -1 and gapCount 0, strokes 1, 2, 3, 5 and 8 are drawn while 4, 6 and 7 stay
   * hidden.
   */
  public void mouseReleased(){
    releaseCount++;
    if(releaseCount == gapCount){
      drawLine = true;
      gapCount++;
      releaseCount = 0;
    }else{
      drawLine = false;
    }
  }
  
  public void mouseDragged(){
    if(drawLine){
      line(pmouseX,pmouseY,mouseX,mouseY);
    }
  }
}

public void drawGroup(segment[][] group){

  // Each inner array gets its own beginShape/endShape pair so separate strokes are not joined to
  // each other.
  for(segment[] part : group){
    beginShape();
    for(segment seg : part){
      vertex(seg.x1,seg.y1);
      vertex(seg.x2,seg.y2);
    }
    endShape();
  }  
}

class doubledraw extends composition{
  boolean addToFirst = true;
 
  segment[][] firstLineGroup = new segment[0][0];
  segment[][] secondLineGroup = new segment[0][0];
  segment[] currentLine;
 
  doubledraw(){
    
  stroke(255);
    
  }  
  public void draw(){
   
  }
  
  public void mouseMoved(){
   
  }
  
  public void mousePressed(){
    // Each press starts a fresh stroke; mouseDragged adds to it until the release files it.
    currentLine = new segment[0];
  } 
  
  public void mouseReleased(){
    // The flag flips before filing, so the first release stores into secondLineGroup, sets white
    // background with black stroke, and redraws firstLineGroup. Only the opposite group is shown
    // after each clear, and the new stroke colour also applies to the next drag.
    addToFirst = !addToFirst;

    if(addToFirst){
      firstLineGroup = (segment[][])append(firstLineGroup, currentLine);
      background(0);
      stroke(255);
      drawGroup(secondLineGroup);
    }else{
      secondLineGroup = (segment[][])append(secondLineGroup, currentLine);
      background(255);
      stroke(0);
      drawGroup(firstLineGroup);
    }
  

    println("" + firstLineGroup.length + " " + secondLineGroup.length);
  }
  
  public void mouseDragged(){
    
    segment seg = new segment(pmouseX,pmouseY,mouseX,mouseY);
    currentLine = (segment[])append(currentLine, seg);
    line(pmouseX,pmouseY,mouseX,mouseY);
  }
  

}


class intersectors extends composition{
  PVector[][] lines = new PVector[0][0];
  PVector[] currentLine;
  segment[][] linesAsSegments = new segment[0][0];
  int polyIntersectCount = 0;
  int singleIntersectCount = 0;
  boolean checkSeparateLines = true;
  
  intersectors(){
  stroke(255);
  } 
  public void draw(){

  }
  
  public void mousePressed(){
    // Points start at the press position; mouseDragged keeps adding to currentLine, the array
    // mouseReleased reads.
    lines = (PVector[][])append(lines, new PVector[0]);
    currentLine = lines[lines.length -1];
    currentLine = (PVector[])append(currentLine, new PVector(mouseX,mouseY));

  } 
  public void mouseReleased(){
    segment[] segs = new segment[0];
    // Walks the points backwards so each segment runs from point i to point i-1; a press with no
    // drag has one point and yields no segments.
    for(int i = currentLine.length-1; i > 0; i--){
      segs = (segment[])append(segs, new segment(currentLine[i].x, currentLine[i].y, currentLine[i-1].x, currentLine[i-1].y));
    }
    linesAsSegments = (segment[][])append(linesAsSegments, segs);

    lineLibrary = addLineToLineLibrary(segs,lineLibrary);
    // First mode checks the new stroke against every earlier stroke; after the first crossing
    // found this way, later strokes are checked only against themselves.
    if(checkSeparateLines){
      if(polyIntersectingLine()){
        // Clearing the stored strokes means later cross-stroke checks start over from the next
        // stroke.
        linesAsSegments = new segment[0][0];
        polyIntersectCount++;
        if(polyIntersectCount == 1){
          checkSeparateLines = false;
        }
        background(backgroundColor);
      }
    }else{
      
      if(singleIntersectingLine(segs, segs)){
        singleIntersectCount++;
        if(singleIntersectCount == 1){
          live_composition = new multiblocks();
        }
        background(backgroundColor);
      }
    }
  }
  public void mouseDragged(){
    
    currentLine = (PVector[])append(currentLine, new PVector(mouseX, mouseY));

    stroke(255);
    line(pmouseX, pmouseY, mouseX, mouseY);
  }
  
  public boolean polyIntersectingLine(){
      // Compares every ordered pair of distinct stored strokes, by reference, and stops at the
      // first crossing.
      for(segment[] segs : linesAsSegments){
        for(segment[] segs2 : linesAsSegments){
          if(segs == segs2){
            continue;
          }
          if(singleIntersectingLine(segs,segs2)){
            return true;
          }
        }
      }
    return false;
  }
  
  /**
   * Passing the same array twice tests a stroke against itself; a segment is skipped only when
   * compared with its own instance.
   */
  public boolean singleIntersectingLine(segment[] segs1, segment[] segs2){
      for(segment seg : segs1){
        for(segment seg2 : segs2){
          if(seg == seg2){
            continue;
          }
          // segments that merely share an endpoint do not count as crossing
          if(seg.x1 == seg2.x2 && seg.y1 == seg2.y2 || seg.x2 == seg2.x1 && seg.y2 == seg2.y1)continue;
          if(segIntersection(seg,seg2) != null){
            return true;
          }
        }
      }
        return false;
  }
  
  public PVector segIntersection(segment sega, segment segb) {

    float x1 = sega.x1, y1 = sega.y1;
    float x2 = sega.x2, y2 = sega.y2;
    float x3 = segb.x1, y3 = segb.y1;
    float x4 = segb.x2, y4 = segb.y2;
  
    // Parametric form: ua and ub are the fractions along sega and segb where the infinite lines
    // meet. For (0,0)-(2,2) against (0,2)-(2,0), denom is -8, ua and ub are 0.5, and the point is
    // (1,1).
    float denom = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
 
    // A zero denom also covers overlapping collinear segments, which are then reported as not
    // crossing.
    if (denom == 0.0f) { // Lines are parallel.
        return null;
    }
    float ua = ((x1 - x3) * (y3 - y4) - (y1 - y3) * (x3 - x4)) / denom;
    float ub = -((x1 - x2) * (y1 - y3) - (y1 - y2) * (x1 - x3)) / denom;
  	// Either fraction outside 0..1 means the lines meet beyond the end of a segment; 0 and 1
  	// themselves count as touching.
  	if (ua < 0 || ua > 1){
		   return null;
    }	
  	if(ub < 0 || ub > 1) {
    	return null;
  	}
    float x = x1 + ua * (x2 - x1);
    float y = y1 + ua * (y2 - y1);

    return new PVector(x,y);
  }
  
  
}

class lockedline extends composition{

boolean lockLine = false;
lockedline(){
stroke(255);
}  
public void draw(){
 
}

public void mouseMoved(){
  // Once a press sets lockLine nothing clears it, so from then on plain mouse motion draws as well
  // as dragging.
  if(lockLine){
   line(pmouseX,pmouseY,mouseX,mouseY);
  }
}

public void mousePressed(){
  if(!lockLine){
    lockLine = true;
  }
} 

public void mouseReleased(){


}

public void mouseDragged(){

  if(lockLine){
    line(pmouseX,pmouseY,mouseX,mouseY);
  }
}
}

class multiblocks extends composition{
  scrapeblock[] scrapeblocks = new scrapeblock[0];
  int blockSizeMod = 1;
  
  multiblocks(){
    background(backgroundColor);
    
  }
  
  public void draw(){
  }
  
  public void mouseMoved(){
  }

  public void mousePressed(){
    // Each press adds a block centred on the mouse before every block, including the new one,
    // records whether this press started inside it.
    addNewBlock();
    for(scrapeblock sb : scrapeblocks){
      
      sb.mousePress();
      }

  } 
  public void addNewBlock(){  
    // Centres the block on the mouse; with a width of 1920 and blockSizeMod 2 the block is 960
    // wide and starts 480 left of mouseX.
    scrapeblock sb = new scrapeblock(mouseX-width/blockSizeMod/2,mouseY-height/blockSizeMod/2,blockSizeMod);
    scrapeblocks  = (scrapeblock[])append(scrapeblocks , sb);
  }
  
  public void mouseReleased(){
    for(scrapeblock sb : scrapeblocks){
      sb.mouseRelease();
    }
    // Blocks halve in size each release; the pass ends once blockSizeMod exceeds 32*loopCount.
    // With loopCount 0 that is the first release, and with loopCount 1 it takes six releases,
    // reaching 64.
    blockSizeMod *=2;

    if(blockSizeMod > 32*loopCount){
      loopCount++;
      // Steps of 25, 50, 75, 100 and 125 give backgroundColor values of 25, 75, 150, 250 and 375
      // over the passes.
      backgroundColor+= loopCount*25;
      println(backgroundColor);
      scrapeblockGroups = (scrapeblock[][])append(scrapeblockGroups, scrapeblocks);
      if(loopCount < 5){
        live_composition = new singleline();
      }else{
        live_composition = new allLines();
      }
    }
  }
  
  public void mouseDragged(){

    // The screen is cleared on every drag step, so each block and its stored strokes are redrawn
    // from scratch each time.
    background(backgroundColor);

    for(scrapeblock sb : scrapeblocks){
      sb.mouseDrag();
      }
  }
  
  
  public boolean needNewBlock(){
    int countBlocks = 0;
    for(scrapeblock sb: scrapeblocks){
      if(sb.mouseInBlock(sb.b)){
        countBlocks ++;
        return false;
      }
    
    }
    println("" + countBlocks + " " + scrapeblocks.length);
    if(countBlocks == scrapeblocks.length){
      return false;
    }
    return true; 
  } 
}

class multiblocksrehash extends composition{

  multiblocksrehash(){
    background(0);
    drawGroupOfMultiBlocks();
  } 
  public void draw(){

  }
  
  public void mouseMoved(){
    
  }
  
  public void mousePressed(){

  } 
  
  public void mouseReleased(){
    exit();
  }
  public void mouseDragged(){

  }
  
  
  public void drawGroupOfMultiBlocks(){
    // Calls every stored block's drag handler once to paint it and the strokes it holds; that
    // handler reads the current mouse, so a block may also shift by the last mouse step.
    for(scrapeblock[] sbs : scrapeblockGroups){
      for(scrapeblock sb : sbs){
        sb.mouseDrag();
      }
    }  
  }

}


class polygonpush extends composition{
  polygonpush(){
  
  }
  public void draw(){
  }
  
  public void mouseMoved(){
  }
  
  public void mousePressed(){
  }
  
  public void mouseReleased(){
    
  }
  
  public void mouseDragged(){

  }
  

}

class scrapeblock extends composition{
  
  /**
   * These defaults are always replaced by the constructor arguments before the block is built.
   */
  int blockOriginX = width/2 - width/4/2;
  int blockOriginY = height/2 - height/4/2;

  block b;
  segment[] currentLine;
  segment[][] linesInsideBlock = new segment[0][0];
  segment[][] linesOutsideBlock = new segment[0][0];
  
  boolean startsInBlock;
  boolean segAppended;
  boolean isDrawing = true;
  
  scrapeblock(int blockOriginX, int blockOriginY, int blockSizeMod){
    this.blockOriginX = blockOriginX;  
    this.blockOriginY = blockOriginY;
    // Size is the screen divided by blockSizeMod, so blockSizeMod 4 gives a quarter-width,
    // quarter-height block.
    b = new block(width/blockSizeMod, height/blockSizeMod, this.blockOriginX, this.blockOriginY);
    b.draw();
  }
  
  
  public void draw(){

  }
  
  public void mouseMoved(){
    
  }
  
  public void mousePress(){
    if(mouseInBlock(b)){
      startsInBlock = true;
    }else{
      startsInBlock = false;
      stroke(255);
    }
    
    currentLine = new segment[0];
    segAppended = false;
  }
  
  public void mouseRelease(){
    if(!startsInBlock){
      linesOutsideBlock = (segment[][])append(linesOutsideBlock, currentLine);
    }else if(startsInBlock && !segAppended){

      // Only the first stroke begun inside the block is kept; clearing isDrawing stops mouseDrag
      // recording any later stroke, inside or outside.
      linesInsideBlock = (segment[][])append(linesInsideBlock, currentLine);
      isDrawing = false;
    }
  }
  
  public void mouseDrag(){
    if(isDrawing){
      if(startsInBlock){
        if(mouseInBlock(b)){
          // Points are stored relative to the block's corner so the stroke moves with the block;
          // steps taken outside the block are dropped.
          currentLine = (segment[])append(currentLine, new segment(pmouseX -b.x, pmouseY-b.y, mouseX - b.x, mouseY - b.y));
        }
      }else{
        currentLine = (segment[])append(currentLine, new segment(pmouseX,pmouseY,mouseX,mouseY));  
        stroke(255);
      }
    }
    
    // The block moves with the mouse whenever the pointer is on the opposite side of its edge from
    // where the stroke began, so it is dragged from outside or pushed from inside.
    if(startsInBlock && !mouseInBlock(b)){

      b.x += mouseX - pmouseX;
      b.y += mouseY - pmouseY;
            
    }else if(!startsInBlock && mouseInBlock(b)){

      b.x += mouseX - pmouseX;
      b.y += mouseY - pmouseY;
    }

    b.draw();
    
    drawLinesInsideBlock();
    if(startsInBlock && mouseInBlock(b)){
      stroke(255);     
      for(segment s : currentLine){
        line(b.x + s.x1, b.y + s.y1,b.x + s.x2,b.y + s.y2);
      }
    }
    
  }
  
  public void drawLinesInsideBlock(){
    // block.draw turns stroke off, so stroke must be restored before lines are drawn.
    stroke(255);
    for(segment[] linePart : linesInsideBlock){
      for(segment seg : linePart){
        line(b.x + seg.x1, b.y + seg.y1, b.x + seg.x2, b.y + seg.y2);
      }
    }
  }
  
  public void drawLinesOutsideBlock(){
    stroke(255);
    strokeCap(SQUARE);
    for(segment[] linePart : linesOutsideBlock){
      for(segment seg : linePart){
        line(seg.x1, seg.y1, seg.x2, seg.y2);
      }
    }
  }
  
  // Bounds are always taken from this scrapeblock's own block.
  public boolean mouseInBlock(block target){
      if(mouseX >= b.x && mouseX <= b.x+b.w){
    }else{
      return false;
    }
    if(mouseY >= b.y && mouseY <= b.y+b.h){
    }else{
      return false;
    }
    return true;
  }
  
}

class block{
  int w;
  int h;
  int x;
  int y;
  
  block(int w, int h, int x, int y){
    this.w = w;
    this.h = h;
    this.x = x;
    this.y = y;
  }
  
  public void draw(){
    // Stroke stays off after this call; callers that draw lines afterwards must set stroke again.
    noStroke();
    rect(x,y,w,h);
  }
}




/**
 * Holds one straight step between two mouse positions; scrapeblock stores block-relative
 * coordinates in it.
 */
class segment{
  float x1;
  float y1;
  float x2;
  float y2;
  
  segment(float x1, float y1, float x2, float y2){
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }
  
}


class singleline extends composition{
  boolean wasDragged = false;
  int lineCount = 0;
  int numSegsToDraw = 0;
  segment[] currentLine;

  singleline(){
    stroke(255);
  } 
  public void draw(){  

  }
  
  public void mouseMoved(){
  }
  
  public void mousePressed(){
    // currentLine is replaced rather than cleared, so the array already filed in singleLineLibrary
    // is left as it is.
    currentLine = new segment[0];
  } 
  
  public void mouseReleased(){
    // A click without drag files nothing; the first dragged stroke in each instance moves on to
    // intersectors.
    if(wasDragged){
      lineCount++;
      wasDragged = false;
      singleLineLibrary = addLineToLineLibrary(currentLine,singleLineLibrary);      
      if(lineCount == 1){
        live_composition = new intersectors();
      }
    }
    background(backgroundColor);
  }
  
  public void mouseDragged(){
    // Skips a step whose previous position is the origin, such as before any motion has been
    // recorded, so no segment runs from the corner.
    if(pmouseX == 0 && pmouseY == 0){
      return;
    }
    background(backgroundColor);
    segment seg = new segment(pmouseX, pmouseY, mouseX, mouseY);
    currentLine = (segment[])append(currentLine, seg);
    
    drawLineFromSegments(currentLine,currentLine.length);
    wasDragged = true;
    
    // earlier lines are replayed one more segment per drag step
    for(segment[] segs : singleLineLibrary){
      // Every stored stroke shows the same number of segments, so all earlier strokes grow
      // together as the new one is drawn.
      drawLineFromSegments(segs, numSegsToDraw);
    
    }
    numSegsToDraw++;
  }
}
public void drawLineFromSegments(segment[] segs, int segsToDraw){

  beginShape();
  // Indexes past the end are skipped, so asking for more segments than a stroke has just draws the
  // whole stroke.
  for(int i = 0; i < segsToDraw; i++){
    if(i < segs.length){
      segment seg = segs[i];
      vertex(seg.x1,seg.y1);
      vertex(seg.x2,seg.y2);
    }
  
  }
  endShape();

}

class uno extends composition{

  int releaseCount = 1;
  int gapCount = 0;
  boolean gapInc = true;
  
  uno(){
  
  }
  
  
  public void draw(){

    
  }
  
  public void mousePressed(){
    // A press clears to white only when more releases than gapCount have passed since the last
    // white; releaseCount starts at 1 so the first press always does.
    if(releaseCount > gapCount){
      background(255);
      releaseCount = 0;
      if(gapInc){
        gapCount++;
      }else{
        gapCount--;
      }
    } 
    // gapCount climbs to 3 and then falls back to 0, flipping direction at each end.
    if(gapCount == 3 && gapInc || gapCount == 0 && !gapInc){
      gapInc = !gapInc;
      println(gapInc);
    }
    println(gapCount);
  }
  
  public void mouseReleased(){
    background(0);

    releaseCount++;
  }

  
  public void mouseDragged(){

  }
}

static public void main(String[] passedArgs) {
    // The sketch options go before the class name, so any arguments passed in come after it and
    // reach args, where setup reads args[0].
    String[] appletArgs = new String[] { "--full-screen","--bgcolor=#666666", "--hide-stop", "stfaa2" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
  
}
