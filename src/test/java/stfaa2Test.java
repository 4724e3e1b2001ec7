/*
 * Drives the real stfaa2 sketch through PApplet.runSketch and checks it from the test thread by
 * reading its fields (live_composition, the libraries, loopCount, backgroundColor) and its pixels
 * with get. Each test calls start first, and stop tears the window down afterwards. Input goes
 * through post, which queues MouseEvents with postEvent. Then sync blocks until the sketch has
 * drawn past them. Higher helpers build on these: stroke makes one gesture, and toMultiblocks and
 * clicks replay the gesture sequences that carry the sketch from one scene to the next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import processing.core.PApplet;
import processing.event.MouseEvent;

// Runs the real sketch under a display (Xvfb), feeds it mouse events and reads its fields and pixels.
public class stfaa2Test {

  /**
   * Overrides exitActual so that an exit sets a flag the test can wait on, instead of running the
   * default exit action.
   */
  static class sketch extends stfaa2 {
    /**
     * Volatile because the sketch's thread writes it and the waitFor loop on the test thread reads
     * it.
     */
    volatile boolean exited = false;

    protected void exitActual(){
      exited = true;
    }
  }

  sketch s;
  /**
   * Opaque ARGB values in the form get returns them.
   */
  final int white = 0xFFFFFFFF;
  final int black = 0xFF000000;
  // Releases that end each of the five multiblocks passes: blockSizeMod must pass 32*loopCount.
  final int[] releases = {1, 6, 7, 7, 8};

  /**
   * The name "stfaa2" goes in front as the sketch name, and the test's own args (such as "dos")
   * follow it for the sketch to pick its starting scene.
   */
  void start(String... args){
    s = new sketch();
    PApplet.runSketch(PApplet.concat(new String[]{"stfaa2"}, args), s);
    sync();
  }

  @After
  public void stop(){
    s.dispose();
    s.frame.dispose();
  }

  // Waits until a whole frame, and so every event posted before, has been handled.
  void sync(){
    // Two frames, not one, because the frame running when sync is called may have begun before the
    // events were queued. Checking live_composition covers the first sync after start, before any
    // scene exists.
    int until = s.frameCount + 2;
    waitFor(() -> s.frameCount >= until && s.live_composition != null);
  }

  void waitFor(java.util.function.BooleanSupplier done){
    // A ten second deadline makes a stuck sketch fail the assertion instead of hanging the test;
    // the loop polls every 5 ms.
    long end = System.currentTimeMillis() + 10000;
    while(!done.getAsBoolean()){
      assertTrue("timed out waiting for the sketch", System.currentTimeMillis() < end);
      try{ Thread.sleep(5); }catch(InterruptedException e){ throw new RuntimeException(e); }
    }
  }

  /**
   * xy holds flat x,y pairs and each pair becomes one left-button event; an odd length would
   * overrun at xy[i+1].
   */
  void post(int action, int... xy){
    for(int i = 0; i < xy.length; i += 2){
      s.postEvent(new MouseEvent(null, 0, action, 0, xy[i], xy[i+1], PApplet.LEFT, 1));
    }
  }

  // A move to the first point, a press there, drags through the others and a release.
  void stroke(int... xy){
    post(MouseEvent.MOVE, xy[0], xy[1]);
    post(MouseEvent.PRESS, xy[0], xy[1]);
    // subset drops the first point, so a one-point call such as stroke(512,384) sends no drags and
    // acts as a click.
    post(MouseEvent.DRAG, PApplet.subset(xy, 2));
    post(MouseEvent.RELEASE, xy[xy.length-2], xy[xy.length-1]);
    sync();
  }

  // From singleline: one stroke, two strokes that cross, then one that crosses itself.
  void toMultiblocks(){
    stroke(100,100, 150,100, 200,100);
    stroke(100,300, 200,300, 300,300);
    stroke(200,200, 200,350, 200,500);
    // The third segment runs from (500,500) back to (450,350) and crosses the first segment near
    // (467,400).
    stroke(400,400, 500,400, 500,500, 450,350);
  }

  void clicks(int n){
    for(int i = 0; i < n; i++){
      // Clicks at (512,384), the centre of the 1024 by 768 window that the block checks assume.
      stroke(512,384);
    }
  }

  @Test
  public void singlelineDrawsAStrokeStoresItAndHandsOver(){
    start();
    stroke(100,100);
    assertEquals(0, s.singleLineLibrary.length);
    assertTrue(s.live_composition instanceof stfaa2.singleline);

    post(MouseEvent.MOVE, 100,100);
    post(MouseEvent.PRESS, 100,100);
    post(MouseEvent.DRAG, 200,100, 300,100);
    sync();
    assertEquals(white, s.get(250, 100));
    assertEquals(black, s.get(250, 110));
    post(MouseEvent.RELEASE, 300,100);
    sync();
    assertEquals(1, s.singleLineLibrary.length);
    // The stroke had a press point and two drag points, and its stored entry has length 2.
    assertEquals(2, s.singleLineLibrary[0].length);
    assertTrue(s.live_composition instanceof stfaa2.intersectors);
  }

  @Test
  public void intersectorsClearOnACrossingThenHandOverOnASelfCrossing(){
    start();
    stroke(100,100, 150,100, 200,100);
    stroke(100,300, 200,300, 300,300);
    stroke(100,400, 200,400, 300,400);
    stfaa2.intersectors scene = (stfaa2.intersectors)s.live_composition;
    assertTrue(scene.checkSeparateLines);
    // Three separate horizontal strokes leave checkSeparateLines set and the line at y=300 still
    // drawn.
    assertEquals(white, s.get(150, 300));

    // A vertical stroke at x=200 crosses the lines at y=300 and y=400, which clears the segments
    // and the screen.
    stroke(200,200, 200,350, 200,500);
    assertFalse(scene.checkSeparateLines);
    assertEquals(0, scene.linesAsSegments.length);
    assertEquals(black, s.get(150, 300));

    // A stroke that crosses nothing keeps the same scene; only the self-crossing one after it
    // hands over.
    stroke(600,100, 700,100, 800,100);
    assertSame(scene, s.live_composition);
    stroke(400,400, 500,400, 500,500, 450,350);
    assertTrue(s.live_composition instanceof stfaa2.multiblocks);
    assertEquals(5, s.lineLibrary.length);
    assertEquals(3, s.lineLibrary[4].length);
  }

  @Test
  public void multiblocksPassesGrowTheBackgroundAndEndInAllLines(){
    start();
    // Backgrounds after passes 0 to 3; pass 4 ends in allLines instead.
    int[] backgrounds = {25, 75, 150, 250};
    for(int pass = 0; pass < 5; pass++){
      toMultiblocks();
      stfaa2.multiblocks scene = (stfaa2.multiblocks)s.live_composition;
      // One click short of the pass's release count, so the scene must still be live. In pass 0
      // this is zero clicks.
      clicks(releases[pass] - 1);
      assertSame(scene, s.live_composition);
      if(pass == 1){
        // After five clicks, block 4 is 1024/16 = 64 wide and centred on (512,384): x = 512-32 =
        // 480, y = 384-24 = 360.
        stfaa2.block b = scene.scrapeblocks[4].b;
        assertEquals(1024/16, b.w);
        assertEquals(512 - 1024/16/2, b.x);
        assertEquals(384 - 768/16/2, b.y);
      }
      clicks(1);
      assertEquals(pass + 1, s.loopCount);
      assertEquals(pass + 1, s.scrapeblockGroups.length);
      assertSame(scene.scrapeblocks, s.scrapeblockGroups[pass]);
      if(pass < 4){
        assertEquals(backgrounds[pass], s.backgroundColor);
        assertTrue(s.live_composition instanceof stfaa2.singleline);
      }
    }
    assertTrue(s.live_composition instanceof stfaa2.allLines);
  }

  @Test
  public void allLinesThenMultiblocksrehashWhoseReleaseEndsTheProgram(){
    start();
    toMultiblocks();
    // Pass 0 needs only one release, so a dragged stroke ends it as well as a click would.
    stroke(512,384, 600,384);
    for(int pass = 1; pass < 5; pass++){
      toMultiblocks();
      clicks(releases[pass]);
    }
    assertEquals(black, s.get(150, 300));
    assertEquals(white, s.get(10, 700));

    post(MouseEvent.MOVE, 512,384);
    post(MouseEvent.PRESS, 512,384);
    sync();
    // A press alone opens multiblocksrehash, but exit waits for the release.
    assertTrue(s.live_composition instanceof stfaa2.multiblocksrehash);
    assertEquals(white, s.get(550, 384));
    assertEquals(black, s.get(150, 300));
    assertEquals(black, s.get(10, 700));
    assertFalse(s.exited);

    post(MouseEvent.RELEASE, 512,384);
    waitFor(() -> s.exited);
  }

  @Test
  public void dosDrawsStrokesOneTwoThreeFiveEightAndTwelve(){
    start("dos");
    assertTrue(s.live_composition instanceof stfaa2.dos);
    // Twelve strokes at y = 50 to 600; the string records which of them left white at x=250.
    for(int i = 1; i <= 12; i++){
      stroke(100,i*50, 200,i*50, 300,i*50);
    }
    String drawn = "";
    for(int i = 1; i <= 12; i++){
      if(s.get(250, i*50) == white){
        drawn += i + " ";
      }
    }
    assertEquals("1 2 3 5 8 12 ", drawn);
  }

  @Test
  public void doubledrawShowsTheOtherGroupOnItsOwnBackground(){
    start("doubledraw");
    stroke(100,100, 200,100, 300,100);
    // Each stroke flips the background, and the lines of the current group keep the opposite
    // colour.
    assertEquals(white, s.get(10, 10));
    assertEquals(white, s.get(250, 100));

    stroke(100,200, 200,200, 300,200);
    assertEquals(black, s.get(10, 10));
    assertEquals(white, s.get(250, 100));
    assertEquals(black, s.get(250, 200));

    stroke(100,300, 200,300, 300,300);
    assertEquals(white, s.get(10, 10));
    assertEquals(black, s.get(250, 200));
    assertEquals(white, s.get(250, 100));
    assertEquals(white, s.get(250, 300));
  }

  @Test
  public void lockedlineDrawsPlainMovesOnlyAfterThePress(){
    start("lockedline");
    // Moves before any press draw nothing; after the click at (300,100), plain moves draw.
    post(MouseEvent.MOVE, 100,100, 200,100, 300,100);
    sync();
    assertEquals(black, s.get(250, 100));

    stroke(300,100);
    post(MouseEvent.MOVE, 100,200, 200,200, 300,200);
    sync();
    assertEquals(white, s.get(250, 200));
  }

  @Test
  public void unoTurnsWhiteOnAPressWhenItsCountIsUp(){
    start("uno");
    // Press one turns white, press two stays black, and press three turns white again.
    post(MouseEvent.PRESS, 100,100);
    sync();
    assertEquals(white, s.get(10, 10));
    post(MouseEvent.RELEASE, 100,100);
    sync();
    assertEquals(black, s.get(10, 10));

    post(MouseEvent.PRESS, 100,100);
    sync();
    assertEquals(black, s.get(10, 10));
    post(MouseEvent.RELEASE, 100,100);
    post(MouseEvent.PRESS, 100,100);
    sync();
    assertEquals(white, s.get(10, 10));
  }

  @Test
  public void polygonpushStartsOnBlack(){
    start("polygonpush");
    assertTrue(s.live_composition instanceof stfaa2.polygonpush);
    assertEquals(black, s.get(10, 10));
  }

  @Test
  public void anUnknownNameStartsSingleline(){
    start("nosuch");
    assertTrue(s.live_composition instanceof stfaa2.singleline);
  }

  @Test
  public void crossingRules(){
    start();
    stroke(100,100, 150,100, 200,100);
    stfaa2.intersectors scene = (stfaa2.intersectors)s.live_composition;

    // (0,0)-(4,0) and (1,-3)-(1,1) meet at (1,0). Touching at an endpoint counts, but parallel,
    // collinear, and (0,0)-(2,2) with (3,3)-(4,0), whose lines meet only at (3,3) past the first
    // segment's end, return null.
    processing.core.PVector hit = scene.segIntersection(s.new segment(0,0,4,0), s.new segment(1,-3,1,1));
    assertEquals(1, hit.x, 0.0001f);
    assertEquals(0, hit.y, 0.0001f);
    assertNotNull(scene.segIntersection(s.new segment(0,0,2,0), s.new segment(2,0,2,2)));
    assertNull(scene.segIntersection(s.new segment(0,0,2,0), s.new segment(0,1,2,1)));
    assertNull(scene.segIntersection(s.new segment(0,0,2,0), s.new segment(1,0,3,0)));
    assertNull(scene.segIntersection(s.new segment(0,0,2,2), s.new segment(3,3,4,0)));

    // Two segments that only share the corner (0,2) do not count as a crossing; in crossed, the
    // first and third segments meet at (1,1).
    stfaa2.segment[] corner = {s.new segment(2,2,0,2), s.new segment(0,2,0,0)};
    assertFalse(scene.singleIntersectingLine(corner, corner));
    stfaa2.segment[] crossed = {s.new segment(0,0,2,2), s.new segment(2,2,2,0), s.new segment(2,0,0,2)};
    assertTrue(scene.singleIntersectingLine(crossed, crossed));
  }

  @Test
  public void aBlockIsShovedOnlyFromTheOtherSideOfWhereTheStrokeBegan(){
    start();
    toMultiblocks();
    clicks(1);
    // One click ends pass 0, and the second run of toMultiblocks opens pass 1.
    toMultiblocks();
    stfaa2.multiblocks scene = (stfaa2.multiblocks)s.live_composition;

    stroke(100,100, 500,300, 800,600);
    stfaa2.block b = scene.scrapeblocks[0].b;
    // Block 0 lands at x = 100-512+300 = -112 and y = 100-384+300 = 16.
    assertEquals(100 - 512 + 300, b.x);
    assertEquals(100 - 384 + 300, b.y);

    stroke(1000,10, 950,10, 900,100);
    // The second stroke shifts the block by (-50,+90), the size of its last drag step, from
    // (950,10) to (900,100).
    assertEquals(100 - 512 + 300 - 50, b.x);
    assertEquals(100 - 384 + 300 + 90, b.y);
  }
}
