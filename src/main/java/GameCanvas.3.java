import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public Image              imgLogo;
    public Graphics           g2D;

    private Image             imgBuffer;

    public int         baseX, baseY, screenMoving;
    public int         gamePhase, timer;
    public SpriteSheet loader                = null;
    public OptionsScreen       frame                 = null;
    public Player         player;
    public ButtonSprite[]        enemies        = new ButtonSprite[7];
    public Actor[]       enemies2        = new Actor[8];
    /**
     * Ten spawn-plan entries. The layout methods fill indices 0 to 9 and need each element already
     * created.
     */
    public Effect[]        effects        = new Effect[10];
    public int         gameState, enemyMode, score;
    public int         stage, frameTimer, level, gameMode;
    public int         difficulty;

//
//  Enemy type loaded into each image slot
//
    private int[] bonusTable = new int[3];

//
//  Diverse images
//
    public Image[]       fontImages;       // Small font image
    public Image[]       bossImages;       // Boss frames
    public Image[]       backgroundImages;   // Enemy frames
    public Image[]       arrowImages;   // Gunner frames
    public Image[]       frameImages;   // Title frames
    public Image[]       bulletImages;   // Player sprite images
    public Image[]       allyImages;          // Allied shots
    public Image[]       turnImages;   // Rotated and turn frames

//
//  Left edge of each glyph in the font strip
//
    private static final int[] glyphOffsets =
    {
       0, 2, 8, 12, 18, 24, 26, 30, 36, 38, 44, 47, 50, 57, 59, 65, 71,
      84, 89, 77, 77, 84, 77, 84, 94, 77, 84, 89, 77, 77,
      77, 89, 84, 101, 84, 77, 107, 113, 118, 124, 84
    };

    public int         cueSprites;                   // Current enemy to be created



    /**
     * Draw a character.
     * @param graphics
     * @param c
     * @param x
     * @param y
     * @param set
     * @return width of the drawn glyph
     */
    private int drawGlyph(Graphics graphics, char c, int x, int y, int set)
    {
        // Any character not listed keeps index 0 and is drawn with the '.' glyph.
        int index = 0;
        // Holds the base letter for accented characters and stays unset for the rest.
        char[] tmp = new char[1];
        switch(c)
        {
            case '.' :  index = 0;
            break;
            case '-' :  index = 1;
            break;
            case '!' :  index = 2;
            break;
            case '?' :  index = 3;
            break;
            case '%' :  index = 4;
            break;
            case '\'' : index = 5;
            break;
            case '_' :  index = 6;
            break;
            case '#' :  index = 7;
            break;
            case ':' :  index = 8;
            break;
            case '*' :  index = 9;
            break;
            case '(' :  index = 10;
            break;
            case ')' :  index = 11;
            break;
            case '&' :  index = 12;
            break;
            case ',' :  index = 13;
            break;
            case '/' :  index = 14;
            break;
            case '@' :  index = 15;
            break;
            case 'ß' :  index = 16; // German characters
            break;
            case 'Á' :
            case 'á' :  index = 17;
                        tmp[0] = 'A';
            break;
            case 'Ä' :
            case 'ä' :  index = 18;
                        tmp[0] = 'A';
            break;
            case 'Č' :
            case 'č' :  index = 19;
                        tmp[0] = 'C';
            break;
            case 'Ď' :
            case 'ď' :  index = 20;
                        tmp[0] = 'D';
            break;
            case 'É' :
            case 'é' :  index = 21;
                        tmp[0] = 'E';
            break;
            case 'Ĕ' :
            case 'ĕ' :  index = 22;
                        tmp[0] = 'E';
            break;
            case 'Í' :
            case 'í' :  index = 23;
                        tmp[0] = 'I';
            break;
            case 'Ñ' :
            case 'ñ' :  index = 24;
                        tmp[0] = 'N';
            break;
            case 'Ň' :
            case 'ň' :  index = 25;
                        tmp[0] = 'N';
            break;
            case 'Ó' :
            case 'ó' :  index = 26;
                        tmp[0] = 'O';
            break;
            case 'Ö' :
            case 'ö' :  index = 27;
                        tmp[0] = 'O';
            break;
            case 'Ě' :
            case 'ě' :  index = 28;
                        tmp[0] = 'E';
            break;
            case 'Ř' :
            case 'ř' :  index = 28;
                        tmp[0] = 'R';
            break;
            case 'Š' :
            case 'š' :  index = 29;
                        tmp[0] = 'S';
            break;
            case 'Ť' :
            case 'ť' :  index = 30;
                        tmp[0] = 'T';
            break;
            case 'Ü' :
            case 'ü' :  index = 31;
                        tmp[0] = 'U';
            break;
            case 'Ú' :
            case 'ú' :  index = 32;
                        tmp[0] = 'U';
            break;
            case 'Ů' :
            case 'ů' :  index = 33;
                        tmp[0] = 'U';
            break;
            case 'Ý' :
            case 'ý' :  index = 34;
                        tmp[0] = 'Y';
            break;
            case 'Ž' :
            case 'ž' :  index = 35;
                        tmp[0] = 'Z';
            break;
            case 'À' :
            case 'à' :  index = 36;
                        tmp[0] = 'A';
            break;
            case 'Â' :
            case 'â' :  index = 37;
                        tmp[0] = 'A';
            break;
            case '¿' :  index = 38;
            break;
            case '¡' :  index = 39;
            break;
            case 'Ç' :
            case 'ç' :  index = 40;
                        tmp[0] = 'C';
            break;
            case 'È' :
            case 'è' :  index = 36;
                        tmp[0] = 'E';
            break;
            case 'Ê' :
            case 'ê' :  index = 37;
                        tmp[0] = 'E';
            break;
            case 'Ì' :
            // These indices hold the accent alone, so letters with the same accent share one: 36
            // for À, È, Ì and Ù, and 37 for Â, Ê, Î, Ô and Û.
            case 'ì' :  index = 36;
                        tmp[0] = 'I';
            break;
            case 'Î' :
            case 'î' :  index = 37;
                        tmp[0] = 'I';
            break;
            case 'Ô' :
            case 'ô' :  index = 37;
                        tmp[0] = 'O';
            break;
            case 'Ù' :
            case 'ù' :  index = 36;
                        tmp[0] = 'U';
            break;
            case 'Û' :
            case 'û' :  index = 37;
                        tmp[0] = 'U';
            break;
            default :
            break;
        }

//
//  Get the boundaries of the glyph
//
        int glyphLeft  = glyphOffsets[index];
        // Glyphs 0 to 15 are as wide as the gap to the next offset. For example, '!' at index 2
        // spans 12 - 8 = 4 pixels. From index 16 on, every glyph is 6 pixels wide.
        int nextLeft   = (index + 1 < 17 ? glyphOffsets[index + 1] - glyphOffsets[index] : 6);

//
//  Accented letters: draw the base letter, then the accent above it
//
        if (index >= 17 && index != 38 && index != 39)
        {
            drawChars(graphics, tmp, x, y, set);
            y -= 4;
        }

//
//  Cedilla is drawn below the letter
//
        if (index == 40)
            y += 8;

        // Clips to one glyph, 5 pixels high. The clip is still in place after this returns.
        graphics.setClip(x, y, nextLeft, 5);
        // Shifts the strip left so the glyph's left edge lands on x. Index 38 is shifted one pixel
        // further.
        graphics.drawImage(fontImages[set + 4], x - glyphLeft - (index == 38 ? 1 : 0), y, Graphics.LEFT | Graphics.TOP);

        // Returns only this glyph's own width, including for accented letters drawn over a base
        // letter.
        return nextLeft;
    }

 
    private void loadStage(int nStage)
{
    String szLabel = StringTable.get(221);
//
//  undo resource files
//
    allyImages  = null;
    arrowImages  = null;
    backgroundImages   = null;

    // Any exception ends loading silently, and arrays not yet filled keep null entries.
    try
    {
//
//  Allied shots
//
        loader = new SpriteSheet("ally");
    loader.keepAlive = true;

        showProgress(StringTable.get(221), 7, 0);
        allyImages = new Image[2];
        allyImages[0] = loader.getImage(difficulty, 40);
        allyImages[1] = loader.getImage(difficulty, 20);

        showProgress(StringTable.get(221), 7, 6);

//
//  Boss graphics
//
        switch (nStage)
        {
            case 1 :

                loader = new SpriteSheet("boss1");
    loader.keepAlive = true;

                bossImages = new Image[7];
                showProgress(szLabel, 7, 0);
                // Five copies of frame 0, at offsets 100, 80, 60, 40 and 20.
                for (int i = 0; i < 5; i++)
                {
                    frame = loader.getFrame(0);
                    frame.setOffset(100-i*20);

                    bossImages[i] = frame.getImage();
                    showProgress(szLabel, 7, i+1);
                }

                bossImages[5] = loader.getSpriteImage(1);
                showProgress(szLabel, 7, 6);

                bossImages[6] = loader.getSpriteImage(2);
                showProgress(szLabel, 7, 6);

                loadGunnerImages();
                break;

            case 2 :
                backgroundImages = new Image[7];

                loader = new SpriteSheet("enemy3");
    loader.keepAlive = true;

                for (int i = 0; i < 5; i++)
                {
                    frame = loader.getFrame(0);
                    frame.setOffset(100-i*20);

                    backgroundImages[i] = frame.getImage();
                    showProgress(szLabel, 5, i+1);
                }

                // Records slot types without loading their images here.
                bonusTable[0] = 3;
                bonusTable[1] = 4;
                // Resets only the first seven of the eight actors, and each must already exist.
                for (int i = 0; i < 7; i++)
                {
                    enemies2[i].mode = 0;
                }

                loader = new SpriteSheet("ally");
    loader.keepAlive = true;

        backgroundImages[5] = loader.getImage(0, 50);
                backgroundImages[6] = loader.getImage(0, 30);
                break;

            case 3 :
            // Stages 3 and 5 share the same boss sheet.
            case 5 :

                loader = new SpriteSheet("boss4");
    loader.keepAlive = true;

                bossImages = new Image[10];
                showProgress(szLabel, 10, 0);

                for (int i = 0; i < 5; i++)
                {
                    frame = loader.getFrame(0);
                    frame.setOffset(100-i*20);

                    bossImages[i] = frame.getImage();
                    showProgress(szLabel, 10, i+1);
                }

                bossImages[5] = loader.getSpriteImage(3);
                showProgress(szLabel, 10, 6);

                bossImages[6] = loader.getSpriteImage(5);
                showProgress(szLabel, 10, 7);

                bossImages[7] = loader.getSpriteImage(4);
                showProgress(szLabel, 10, 8);

                bossImages[8] = loader.getSpriteImage(2);
                showProgress(szLabel, 10, 9);

                bossImages[9] = loader.getSpriteImage(1);
                showProgress(szLabel, 10, 10);

                break;

            case 4 :

                loader = new SpriteSheet("boss3");
    loader.keepAlive = true;

                bossImages = new Image[13];
                showProgress(szLabel, 17, 0);

                for (int i = 0; i < 5; i++)
                {
                    frame = loader.getFrame(0);
                    frame.setOffset(100-i*20);

                    bossImages[i] = frame.getImage();
                    showProgress(szLabel, 17, i+1);
                }

                bossImages[5] = loader.getSpriteImage(1);
                bossImages[6] = loader.getSpriteImage(2);

                showProgress(szLabel, 17, 11);
                bossImages[7] = loader.getSpriteImage(3);

                showProgress(szLabel, 17, 12);
                bossImages[8] = loader.getSpriteImage(4);

                showProgress(szLabel, 17, 13);
                bossImages[9] = loader.getSpriteImage(5);

                showProgress(szLabel, 17, 14);
                bossImages[10] = loader.getSpriteImage(6);

                showProgress(szLabel, 17, 15);
                bossImages[11] = loader.getSpriteImage(7);

                showProgress(szLabel, 17, 16);
                bossImages[12] = loader.getSpriteImage(8);

                showProgress(szLabel, 17, 16);

                loadGunnerImages();
                break;
        }
        // Dropping the reference lets the collection below reclaim the sheet.
        loader        = null;

    }
    catch (Exception e) {};
    // Runs even when loading failed.
    Runtime.getRuntime().gc();
}


    /**
     * Create random list of enemy formations
     */
    private void layoutSpawnSlots()
{
//
//  Split the enemies into ten squadrons, by rows and by columns
//
    int nWidth  = 0;
    int nHeight  = 0;
    // Only stages 1 to 5 set a size. Any other stage leaves counts of 0, and the interval division
    // below throws.
    switch (stage)
    {
        case 1 : nWidth = 21;
                 nHeight = 9;
                 break;
        case 2 : nWidth = 24;
                 nHeight = 24;
                 break;
        case 3 : nWidth = 30;
                 nHeight = 20;
                 break;
        case 4 : nWidth = 33;
                 nHeight = 27;
                 break;
        case 5 : nWidth = 39;
                 nHeight = 31;
                 break;
    }

    int nSquadrons = 2;
    // Picks the smallest count from 2 up that keeps at most 7 per group. For example, width 21
    // gives 21/3 = 7, so 3 groups.
    for (; nWidth / nSquadrons > 7; nSquadrons++) {};

    int nFormationCount = 2;
    for (; nHeight / nFormationCount > 7; nFormationCount++) {};

    // Adds random extra groups until there are exactly 10, one per effects entry. For stages 1 to
    // 5 the starting counts are at most 5 + 4, so they never exceed 10. Any other random result
    // adds nothing, and the loop draws again.
    while ((nSquadrons + nFormationCount) < 10)
    {
        switch (randomInt(0, 2))
        {
            case 0 :
                nSquadrons++;
                break;

            case 1 :
                nFormationCount++;
                break;
        }
    }

    for (int i = 0; i < nSquadrons; i++)
    {
        effects[i].kind  = 0;
        effects[i].count = nWidth/nSquadrons;

        // The remainder goes to the first groups. For example, height 9 over 2 groups gives 5 and
        // 4.
        if (i < nWidth % nSquadrons)
            effects[i].count++;

        effects[i].offset = randomInt(0, 5);
        // Spacing inside the 60-frame window. For example, 7 enemies spawn every 8 frames.
        effects[i].interval  = 60/effects[i].count;
    }

    for (int j = 0; j < nFormationCount; j++)
    {
        effects[nSquadrons+j].kind  = 1;
        effects[nSquadrons+j].count = nHeight/nFormationCount;

        if (j < nHeight % nFormationCount)
            effects[nSquadrons+j].count++;

        effects[nSquadrons+j].offset = randomInt(0, 5);
        effects[nSquadrons+j].interval  = 60/effects[nSquadrons+j].count;
    }

    Runtime.getRuntime().gc();
}


    private void layoutDefaultSpawns()
    {
        //
        //  Make up five squadrons with one line or one column
        //
        int nColumns = 2;
        int nRows    = 2;

        // Always ends with exactly five entries, at indices 0 to 4.
        while ((nColumns + nRows) < 5)
        {
            switch(randomInt(0, 2))
            {
                case 0 :
                    nColumns++;
                    break;

                case 1 :
                    nRows++;
                    break;
            }
        }

        //
        //  Spread seven enemies over the first squadrons (formation time = 60 frames)
        //
        for (int i = 0; i < nColumns; i++)
        {
            effects[i].kind  = 0;
            // For example, 3 columns get 3, 2 and 2 enemies, spawned every 20, 30 and 30 frames.
            effects[i].count = 7/nColumns;              // Compute squadron size

            if (i < 7 % nColumns)
                effects[i].count++;                     // Spread the remainder

            effects[i].offset = randomInt(0, 5);        // Random start offset
            effects[i].interval  = 60/effects[i].count; // Start every 60/n frames
        }

        //
        //  Fill up the remaining eight and program the interval (Formation time = 60 frames)
        //
        for (int j = 0; j < nRows; j++)
        {
            effects[nColumns+j].kind  = 1;
            effects[nColumns+j].count = 8/nRows;
            if (j < 8 % nRows)
                effects[nColumns+j].count++;
            effects[nColumns+j].offset = randomInt(0, 5);
            effects[nColumns+j].interval  = 60/effects[nColumns+j].count;
        }

        Runtime.getRuntime().gc();
    }


    /**
     * Create enemies according to plan
     */
    private void updateSpawns()
{
    int number;

    // Each plan entry owns a 60-frame window starting at frame 30, and number is the frame within
    // that window. Before frame 30 the remainder is negative, so nothing spawns.
    if ((number = (frameTimer-30) % 60) >= 0)
    {
        // The entry (frameTimer-30)/60 must stay below 10 to index effects, so this holds only
        // while frameTimer is under 630.
        if (number % effects[(frameTimer-30)/60].interval == 0)
        {
            initActor(cueSprites, effects[(frameTimer-30)/60].kind, effects[(frameTimer-30)/60].offset);
            // Cycles through 0 to 7, one value per slot of enemies2.
            cueSprites = (cueSprites < 7 ? cueSprites + 1 : 0);
        }
    }
}


    private void advanceTimeline()
{
    if (frameTimer < 330)
    {
//
//  Last intro frame
//
        if (frameTimer == 329)
        {
            for (int i = 0; i < 7; i++)
                resetEnemy(i);
            enemyMode = 30;
            return;
        }

        // Each 12-frame cycle moves actors 0 to 3 in turn, 3 frames apart. Before frame 30 the
        // remainder is negative and no case matches.
        switch ((frameTimer-30) % 12)
        {
            case 0 :
                enemies2[0].vx = enemies2[0].vy = 0;
                enemies2[0].x -= 9;

                // Wraps back in from the left edge to x = 54.
                if (enemies2[0].x < -9)
                    enemies2[0].x = 54;
                break;

            case 3 :
                enemies2[1].vx = enemies2[1].vy = 0;
                enemies2[1].x -= 9;

                if (enemies2[1].x < -9)
                    enemies2[1].x = 54;
                break;

            case 6 :
                enemies2[2].vx = enemies2[2].vy = 0;
                enemies2[2].x -= 9;

                if (enemies2[2].x < -9)
                    enemies2[2].x = 54;
                break;

            case 9 :
                enemies2[3].vx = enemies2[3].vy = 0;
                enemies2[3].x -= 9;

                if (enemies2[3].x < -9)
                    enemies2[3].x = 54;
                break;
        }
    }

    else
    {
        // The intro is over, so the frame count restarts and the stage loads.
        frameTimer = 0;
        screenMoving = 0;
        loadTextArray(stage, 1);
        setPageIndex(0);
        initLevel(stage);
        loadStage(stage);

        for (int i = 0; i < 3; i++)
            enemies[i].visible = false;
    }

}


    /**
     * Load enemies at several spots as triggered by timer
     */
    private void tickSpawn()
{
    // Spawns twice per 60 frames, at 0 and at 10 frames past each window start from frame 30.
    if (((frameTimer-30) % 60 == 0) || ((frameTimer-30) % 60 == 10))
    {
        initActor(cueSprites, 0, frameTimer % 5);
        cueSprites = (cueSprites < 7 ? cueSprites + 1 : 0);
    }
}

 
    private void loadGunnerImages()
    {
        String szLabel = StringTable.get(222);
        try
        {
            // Replaces the shared loader, so the caller's sheet reference is gone from here on.
            loader = new SpriteSheet("gunner");
    loader.keepAlive = true;
            arrowImages = new Image[11];

            showProgress(szLabel, 7, 0);
            // Fills indices 0 to 5 with frames 0 to 2 at offset 100, then again at offset 90.
            for (int j = 0; j < 2; j++)
            {
                for (int i = 0; i < 3; i++)
                {
                    frame = loader.getFrame(i);
                    frame.setOffset(100-j*10);
                    arrowImages[i+3*j] = frame.getImage();
                }
                showProgress(szLabel, 7, j+1);
            }

            // Fills indices 6 to 8 with frame 1 at offsets 60, 40 and 20.
            for (int j = 2; j < 5; j++)
            {
                frame = loader.getFrame(1);
                frame.setOffset(100-j*20);

                arrowImages[6+j-2] = frame.getImage();
                showProgress(szLabel, 7, j+1);
            }

                    frame = loader.getFrame(4);
            arrowImages[9] = frame.getImage();
            showProgress(szLabel, 7, 6);

            frame = loader.getFrame(3);
            arrowImages[10] = frame.getImage();
            showProgress(szLabel, 7, 7);
        
            loader = null;
        }
        catch (Exception e) {};
    }


    private void loadEnemySet(int nType)
{
    bossImages = null;
    // Two slots of five images each: slot 0 fills indices 0 to 4 and slot 1 fills 5 to 9.
    backgroundImages = new Image[10];

    switch (nType)
    {
        case 1 :
            loadEnemyImages(0, 0);
            loadEnemyImages(1, 3);
            break;

        case 2 :
            // Skipped once the intro has set enemyMode to 30.
            if (enemyMode != 30)
            {
                loadEnemyImages(0, 1);
                loadEnemyImages(1, 3);
            }
            break;

        case 3 :
            loadEnemyImages(0, 2);
            loadEnemyImages(1, 4);
            break;

        case 4 :
            loadEnemyImages(0, 1);
            loadEnemyImages(1, 4);
            break;

        case 5 :
            loadEnemyImages(0, 1);
            loadEnemyImages(1, 2);
            break;
    }
}



    /**
     * Load bitmaps for active enemy type
     * @param nType image slot (0 or 1)
     * @param nId typeOfEnemy
     */
    private void loadEnemyImages(int nType, int nId)
    {
        String szLabel = StringTable.get(220);
        showProgress(szLabel, 10, 0);
        try
        {
            // Ids 0 to 5 load "enemy" plus the id, and 6 and 7 load the second boss sheet. Any
            // other id loads nothing.
            switch (nId)
            {
                case 0 :
                case 1 :
                case 2 :
                case 3 :
                case 4 :
                case 5 :

                    loader = new SpriteSheet("enemy" + nId);
    loader.keepAlive = true;

                    for (int i = 0; i < 5; i++)
                    {
                        frame = loader.getFrame(0);
                        frame.setOffset(100-i*20);

                        backgroundImages[i+5*nType] = frame.getImage();
                        showProgress(szLabel, 10, i+1+5*nType);
                    }
                    break;

                case 6 :
                case 7 :

                    loader = new SpriteSheet("boss2");
    loader.keepAlive = true;

                    for (int i = 0; i < 5; i++)
                    {
                        frame = loader.getFrame(0);
                        frame.setOffset(100-i*20);

                        backgroundImages[i+5*nType] = frame.getImage();
                        showProgress(szLabel, 10, i+1+5*nType);
                    }
                    break;
            }

        
            loader        = null;

        }
        catch (Exception e) {};

        // Recorded even when nothing was loaded or loading failed.
        bonusTable[nType] = nId;
        Runtime.getRuntime().gc();
    }


    /**
     * Load front page image
     */
    private void loadTitleImages()
{
    try
    {
//
    // Initialize background images
//
        imgBuffer = Image.createImage("/para.png");

        loader = new SpriteSheet("title");
    loader.keepAlive = true;
        frameImages = new Image[2];
        for (int idx = 0; idx < frameImages.length; idx++)
        {
            if (frameImages[idx] == null)
                frameImages[idx] = loader.getSpriteImage(idx);
        }

            loader      = null;
    }
    catch (Exception e) {};
}


    /**
     * Remove front page image
     */
    private void releaseTitleImages()
    {
        frameImages = null;
    }

 
    /**
     * Load the player's sprite images
     */
    private void loadPlayerImages(int nTheme)
{
    String szLabel = StringTable.get(232);
    try
    {
//
//  Reserve all the bitmaps, show progress and load them
//
        bulletImages = new Image[15];

//
    // Main Sprite Sheet depends on selected character
    //
        loader = (nTheme == 0) ? new SpriteSheet("mav") : new SpriteSheet("ice");
    loader.keepAlive = true;

        // 38 progress steps in all: 15 sprites, 9 rotations, one step for the turn sheet, 6 turn
        // frames, then the final step.
        showProgress(szLabel, 38, 0);

        for (int i = 0; i < bulletImages.length; i++)
        {
            if (bulletImages[i] == null)
                bulletImages[i] = loader.getSpriteImage(i);
            showProgress(szLabel, 38, i+1);
        }

//
//  Frame 7 rotated in 45 degree steps
//
        turnImages = new Image[9 + 6];

        for (int i = 0; i < 9; i++)
        {
            frame = loader.getFrame(7);
            // Angles run from 360 down to 0 in 45-degree steps.
            frame.setAngle(45 * (8-i));

            if (turnImages[i] == null)
                turnImages[i] = frame.getImage();
            showProgress(szLabel, 38, i+16);
        }

//
//  Turn frames
//
        showProgress(szLabel, 38, 25);
        loader = new SpriteSheet("turn");
    loader.keepAlive = true;

        for (int i = 0; i < 6; i++)
        {
            if (turnImages[9+i] == null)
                turnImages[9+i] = loader.getSpriteImage(i);
            showProgress(szLabel, 38, i+26);
        }

        showProgress(szLabel, 38, 38);
        loader = null;
    }
    catch (Exception e) {};
    Runtime.getRuntime().gc();
}



}
