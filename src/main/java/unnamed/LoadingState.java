/*
 * Runs a loading screen that moves the game from one screen to another, one load step per frame,
 * and draws a progress bar while it does. start records the screen being left and the target,
 * loads the bar image and makes itself the current screen. When leaving a kind 2 screen for
 * anything but kind 1, start also rebuilds the shared Sprites tables from a map file. Each update
 * calls runLoadStep, whose steps depend on the target's kind; once no step is left, applyState
 * makes the target current and picks its music, and the bar image is released. render reads
 * stepCounter and the target's kind, so start must run before the first update or render.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LoadingState extends GameBase {
    /**
     * The screen being left; only start reads it, to free its resources and to decide from its
     * kind whether the sprite tables are rebuilt.
     */
    GameBase previousScreen;
    /**
     * The target screen; its kind picks the step list in runLoadStep and the bar length in
     * drawProgressBar, and applyState installs it.
     */
    GameBase nextScreen;
    /**
     * Number of load steps run so far in the current loading run; update sets it back to 0 after
     * the last step.
     */
    public int stepCounter;
    static final String[] letters = {"A","B","C","D","E","F","G","X","Y","Z"};

    /**
     * Kind 3 marks this loading screen; the target kinds 0, 1 and 2 each have their own step
     * sequence.
     */
    public LoadingState() { kind =3; }
    public void setMidlet(DisplayHost display) { this.app = display; }
    /**
     * Returns false and changes nothing when next is null. param is stored on the target before it
     * is installed, so applyState can test it later.
     */
    public boolean start(GameBase previous, GameBase next, byte param) {
        if(next == null)
            return false;
        previousScreen = previous;
        nextScreen = next;
        nextScreen.param = param;
        int[] index = {0};
        // Image 0 with prefix "l" is the progress bar that drawProgressBar draws.
        loadAssets(images,index,"l");
        DisplayHost.current = this;
        if(previousScreen != null) {
            // The old screen frees its own resources before the sprite tables are rebuilt.
            previousScreen.releaseResources();
            if(previousScreen.kind == 2 && nextScreen.kind!=1) {
                // Leaving kind 2 for anything but kind 1 rebuilds the sprite tables from the
                // "/man/" file of the current mapSection before loading starts.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/man/" + BattleScreen.game.mapSection + ".ff"));
                try {
                    // Two bytes and a short lead the file and are read past; the image count
                    // follows them.
                    dis.readByte();
                    dis.readByte();
                    dis.readShort();
                    short imageCount = dis.readShort();
                    Sprites.images = null;
                    Sprites.images = new Image[imageCount];
                    for(int i = 0; i< imageCount;i++) {
                        short imageId = dis.readShort();
                        // Each entry is an image id, loaded from "/mg/<id>.png" into the slot of
                        // its position in the file.
                        Sprites.images[i] = loadImage("/mg/" + imageId + ".png");
                    }
                    short frameTotal = dis.readShort();
                    Sprites.frames = null;
                    Sprites.frames = new Image[frameTotal];
                    for(int i = 0; i< frameTotal;i++) {
                        // Each frame record starts with a count of shorts, which are read past;
                        // the crop used below comes from Sprites.regions.
                        byte regionTotal = dis.readByte();
                        for(int j = 0; j< regionTotal;j++) 
                            dis.readShort();
                        // Only frames whose source is SPECIAL_IMAGE are cut into their own mutable
                        // image; the other entries of Sprites.frames stay null.
                        if(Sprites.regions[i][0] == Constants.SPECIAL_IMAGE)
                        {
                            Sprites.frames[i] = Image.createImage(Sprites.regions[i][3],Sprites.regions[i][4]);
                            // Columns 1 to 4 give the x, y, width and height of the region; column
                            // 5 is used as the transform only when the record held at least six
                            // shorts.
                            Sprites.frames[i].getGraphics().drawRegion(Sprites.images[Sprites.regions[i][0]],Sprites.regions[i][1],Sprites.regions[i][2],Sprites.regions[i][3],Sprites.regions[i][4],regionTotal < 6?Sprite.TRANS_NONE : Sprites.regions[i][5],0,0,0);
                        }
                    }
                    // The source image is dropped once its frames are cut, so only the cut copies
                    // stay in memory.
                    Sprites.images[Constants.SPECIAL_IMAGE] = null;
                    dis.close();
                    dis = null;
                
                } catch (IOException e) { e.printStackTrace(); }
                dis = null;
            }
                
        }
        needsRedraw = false;
        delay =0;
        return true;
    }

    /**
     * Runs one step of the sequence for the target's kind and returns true while a step was run.
     * The call after the last step returns false; for kind 1 that is the fourth call. A kind
     * outside 0 to 2 returns false at once.
     */
    private boolean runLoadStep() {
        stepCounter++;
        if(nextScreen.kind == 0) {
            if(stepCounter == 1) { // loading actor sprites
                for(int i = 0; i< units.length;i++)
                    if(units[i].visible || units[i].inParty) {
                        Engine.loader.load("/s/" + units[i].spriteId + ".otr",units[i].spriteId);
                    }
                return true;
            } else if(stepCounter == 2) { // prepare the controller and load level-specific assets
                BattleScreen.game.prepare();
                // Column 1 of the map's row picks one extra load: sprite 397, or asset 7, 9 or 29.
                switch(GameData.mapTable[BattleScreen.game.mapId][1])
                {
                    case 1: Engine.loader.load("/s/397.otr",397); break;
                    case 2: int[] snow = {7};
                                loadAssets(assets,snow,"n");
                                break;
                    case 3: int[] rain = {9};
                                loadAssets(assets,rain,"n");
                                break;
                    case 4: int[] fireflies = {29};
                                loadAssets(assets,fireflies,"n");
                                break;
                    default: break;
                }
                // A column 5 value equal to 4 modulo 7 adds asset 28; for example, 11 gives 11 % 7
                // = 4 and loads it.
                switch(GameData.mapTable[BattleScreen.game.mapId][5]%7)
                {
                    case 4: int[] night = {28};
                             loadAssets(assets,night,"n");
                              break;
                    default: break;
                }
                return true;
            } else if(stepCounter == 3) { // loading map object sprites
                // With no pending scene, step 3 loads nothing but still counts as a step.
                if(BattleScreen.game.pendingScene != null)
                    for(int i = 0; i< BattleScreen.game.pendingScene.objects.length;i++)
                       Engine.loader.load("/s/" + BattleScreen.game.pendingScene.objects[i].spriteId + ".otr",BattleScreen.game.pendingScene.objects[i].spriteId);
                return true;
            } else if(stepCounter == 4) {
                Engine.loader.load("/s/399.otr",399);
                return true;
            } else {
                // The fifth call only collects garbage and then falls through to return false,
                // which ends the kind 0 sequence.
                System.gc();
            }
        } else if(nextScreen.kind == 2) {
            if(stepCounter == 1) {// clearing sprites
                // Both tables are cleared without a null check, so they must already exist when
                // loading toward kind 2.
                for(int i = 0; i< Sprites.images.length;i++) {
                    Sprites.images[i] = null;
                }
                for(int i = 0; i< Sprites.frames.length;i++) {
                    Sprites.frames[i] = null;
                }
                return true;
            } else if(stepCounter == 2) { // applying enemy stats
                applyEach(app.session.boards);
                return true;
            } else if(stepCounter == 3) { // loading member and enemy sprites
                loadResources();
                return true;
            } else if(stepCounter == 4) {
               // Twelve background images, ids 0 to 11, are loaded with prefix "b".
               int[] index = {0,1,2,3,4,5,6,7,8,9,10,11};
                loadAssets(bgImages,index,"b");
                return true;
            } else if(stepCounter == 5) {
                int[] assetIds = {5,19};
                loadAssets(assets,assetIds,"n");
                return true;
            }else if(stepCounter == 6) {
                Engine.loader.load("/s/398.otr",398);
                Engine.loader.load("/s/300.otr",300);
                return true;
            } else if(stepCounter == 7) { // background
                // An existing background is kept; otherwise one is loaded by the id in column 0 of
                // the map's row.
                if(Backgrounds.current == null)
                    Backgrounds.current = loadImage("/bg/" + GameData.mapTable[BattleScreen.game.mapId][0] + ".png");
                return true;
            }
        } else if(nextScreen.kind == 1) {
            if(stepCounter == 1) {
                // On this path, unlike the kind 2 path, each table is checked for null before it
                // is cleared.
                if(Sprites.images != null)
                    for(int i = 0; i< Sprites.images.length;i++)
                        Sprites.images[i] = null;
                if(Sprites.frames != null)
                    for(int i = 0; i< Sprites.frames.length;i++)
                        Sprites.frames[i] = null;
                return true;
            } else if(stepCounter == 2) {
                int[] index = {0,1,2,3,4,5};
                // The pixel buffers are sized from the "sm" version of image 3. Its pixels are
                // captured before releaseAssets drops that entry.
                loadAssets(smallImages,index,"sm");
                imageWidth = smallImages[3].getWidth();
                imageHeight = smallImages[3].getHeight();
                // Each buffer holds one int per pixel, so a 40 by 30 image gives 1200 entries.
                // Only pixels is filled here.
                pixels = new int[imageWidth*imageHeight];
                maskPixels = new int[imageWidth*imageHeight];
                smallImages[3].getRGB(pixels,0,imageWidth,0,0,imageWidth,imageHeight);
                int[] sourceIds = {3};
                releaseAssets(smallImages,sourceIds);
                return true;
            } else if(stepCounter == 3) {
                Engine.loader.load("/s/394.otr",394);
                int[] assetIds = {9};
                loadAssets(assets,assetIds,"n");
                return true;
            }
        }
        return false;
    }
    /**
     * Each board applies its own slot value, in array order.
     */
    private void applyEach(Board[] boards) { for(int i = 0; i< boards.length;i++) boards[i].apply(boards[i].slot); }
    /**
     * Loads member sprites first, then enemy sprites, then collects garbage.
     */
    public void loadResources() {
        // Each resource id serves as both the file name and the loader key.
        for(int i = 0; i< app.session.party.length ;i++)
            Engine.loader.load("/s/" + app.session.party[i].resourceId + ".otr",app.session.party[i].resourceId);
        for(int i = 0; i< app.session.boards.length ;i++)
            Engine.loader.load("/s/" + app.session.boards[i].resourceId + ".otr",app.session.boards[i].resourceId);
        System.gc();
    }
    public void render() {
        drawProgressBar();
    }
    public void update() {
        // One step runs per frame. After the last step the counter is reset before the handover,
        // so a later loading run starts again at step 1.
        if(!runLoadStep()) {
            stepCounter = 0;
            applyState();
            int[] index = {0};
            // Releases image 0 once the progress bar is no longer needed.
            releaseAssets(images,index);
        }
    }
    public void releaseResources() {
        return;
    }
    public void transition(byte fromState, byte toState) {
        return;
    }
    public void handleKey(int keyCode) {
        return;
    }
    public void onKeyRelease(int keyCode) {
        return;
    }
    private void drawProgressBar() {
        fillRect(0,0,0,240,320,0);
        // The full bar image is drawn first as the track; the second call draws only a width
        // proportional to progress.
        drawImage(images[0],101,249,136,65,0,65);
        int maxSteps=0;
        switch(nextScreen.kind) {
            // maxSteps equals the number of steps in each kind's sequence in runLoadStep, so the
            // bar is full on the last step.
            case 0: maxSteps = 4; break; case 1: maxSteps = 3; break; case 2: maxSteps = 7; break; default: break;
        }
        // The width is 136 * stepCounter / maxSteps in integer maths; for kind 2 at step 3 this
        // gives 408 / 7 = 58.
        drawImage(images[0],101,249,136*stepCounter/maxSteps,65,0,0);
    }
    private void applyState() {
        if(nextScreen != null) {
            // The target gets the same display host before it becomes the current screen.
            nextScreen.setMidlet(app);
            DisplayHost.current = nextScreen;
            // A kind 0 target entered with param 0 clears the last key.
            if(DisplayHost.current.kind == 0 && DisplayHost.current.param ==0) {
                app.canvas.setLastKey(-1);
            }
            needsRedraw = false;
        }
        if(musicEnabled) {
            if(DisplayHost.current.kind == 2) {
                // The track is restarted only when it differs from the wanted one, so playMusic is
                // not called needlessly. For kind 2, track 4 is kept.
                if(musicTrack != 4) {
                    musicTrack = 0;
                    playMusic(musicTrack,-1);
                }
            } else if(DisplayHost.current.kind == 0) {
                // Kind 0 uses the track chosen for the current map and restarts playback only when
                // that track has changed.
                if(musicTrack != musicFor(BattleScreen.game.mapId)) {
                    musicTrack = musicFor(BattleScreen.game.mapId);
                    playMusic(musicTrack,-1);
                }
            } else if(DisplayHost.current.kind == 1) { 
                // Kind 1 plays track 0 and restarts playback only when another track is set.
                if(musicTrack !=0) {
                    musicTrack =0;
                    playMusic(musicTrack,-1);
                }
            }
            
        }

    }
}
