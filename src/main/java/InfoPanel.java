/*
 * Holds a side panel that slides in and out, shows a randomly chosen icon and, optionally, paged
 * text in a tiled box. enter places the panel off one side and sets a target. updateSlide then
 * moves bounds[0][0] toward targetX each tick at a speed taken from the frame delta, settling in a
 * shown or hidden state, and slideOut sends the panel back off screen. selectVariant picks an icon
 * and a text id from parallel tables, loadTextForKey splits the text into pages, and showPage lays
 * one page out in the GraphicsHelper buffer that paint copies into the box. Images live in static
 * fields, so each new instance replaces them for every other instance.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoPanel {
    public Random random = new Random(System.currentTimeMillis());
    /**
     * 1 and 2 slide in and 5 and 6 slide out. updateSlide moves a finished slide-in to 3 and a
     * finished slide-out to 0, and hide sets 4.
     */
    public int panelState;
    /**
     * -1 when no icon is shown; otherwise it holds the variant 0 or 1 chosen by selectVariant.
     */
    public int selectedIndex;
    /**
     * Sets the direction. When true, the panel enters from the left and leaves to the right, and
     * updateSlide increases x; when false, the reverse.
     */
    public boolean slidingIn;
    /**
     * Picks a horizontal frame in panelImage, with source x at frameIndex * 119.
     */
    public int frameIndex;
    public Font font;
    private String currentText;
    public String[] currentLines;
    public String[][] pages;
    public int pageCount;
    private int pageIndex;
    public SpriteSheet spriteSheet;
    static Image panelImage;
    static Image selectedIcon;
    static Image spriteImage;
    public int[][] savedBounds;
    /**
     * Row 0 holds the panel's x and y relative to the board. Row 1 holds its right edge, always x
     * + 119, and its bottom y, which is set while sliding.
     */
    public int[][] bounds;
    public int areaWidth;
    public int areaHeight;
    public int targetX;
    private int slideAmount;
    private int iconHeight;
    private int[] variantIdsA;
    private int[] variantIdsB;
    private int[] variantIdsC;
    private int[] variantIdsD;
    private int[] variantIdsE;
    private int[] variantIdsF;
    private int[] variantIdsG;
    private int[] variantIdsH;

    public InfoPanel() {
        panelImage   = Resources.getImage(27);
        spriteImage  = Resources.getImage(21);
        spriteSheet  = new SpriteSheet(19, spriteImage, 10, 10);
        panelState   = 0;
        savedBounds  = new int[2][2];
        bounds       = new int[2][2];
        // -(107 + 12) places the 119-pixel-wide panel just left of the board's x origin.
        bounds[0][0] = -(107 + 12);
        bounds[0][1] = 140;
        bounds[1][0] = -(107 + 12);
        bounds[1][1] = 140;
        targetX      = 0;
        selectedIndex = -1;
        slidingIn    = false;
        areaWidth    = Treat.boardRight;
        areaHeight   = Treat.boardBottom;
        // A to D hold image ids and E to H hold text ids for the same variant index. selectVariant
        // only produces index 0 or 1, so the -1 entries are not reached from there.
        variantIdsA = new int[3]; variantIdsA[0] = 29; variantIdsA[1] = 30;  variantIdsA[2] = -1;
        variantIdsE = new int[3]; variantIdsE[0] = 78; variantIdsE[1] = 79;  variantIdsE[2] = 80;
        variantIdsB = new int[3]; variantIdsB[0] = 31; variantIdsB[1] = 32;  variantIdsB[2] = -1;
        variantIdsF = new int[3]; variantIdsF[0] = 81; variantIdsF[1] = 82;  variantIdsF[2] = 83;
        variantIdsC = new int[4]; variantIdsC[0] = 33; variantIdsC[1] = 34;  variantIdsC[2] = -1; variantIdsC[3] = -1;
        variantIdsG = new int[4]; variantIdsG[0] = 84; variantIdsG[1] = 85;  variantIdsG[2] = 86; variantIdsG[3] = 87;
        variantIdsD = new int[7]; variantIdsD[0] = 35; variantIdsD[1] = 36;  variantIdsD[2] = -1; variantIdsD[3] = -1;
                                   variantIdsD[4] = -1; variantIdsD[5] = -1; variantIdsD[6] = -1;
        variantIdsH = new int[7]; variantIdsH[0] = 88; variantIdsH[1] = 89;  variantIdsH[2] = 90; variantIdsH[3] = 91;
                                   variantIdsH[4] = 92; variantIdsH[5] = 93; variantIdsH[6] = 94;
    }

    /**
     * The step is the delta clamped to 9..125 ms and scaled by 120/1024 pixels per ms. For
     * example, 40 ms moves 4800 >> 10 = 4 pixels, the 9 ms floor still moves 1, and 125 ms moves
     * 14.
     */
    public final void updateSlide(int delta, int total) {
        switch (panelState) {
            case 1:
            case 2:
            case 5:
            case 6: {
                if (bounds[0][0] != targetX) {
                    if (delta > 125) slideAmount = 125;
                    else slideAmount = delta;
                    if (slideAmount < 9) slideAmount = 9;

                    savedBounds[0][0] = bounds[0][0];
                    savedBounds[0][1] = bounds[0][1];
                    savedBounds[1][0] = bounds[1][0];
                    savedBounds[1][1] = bounds[1][1];

                    bounds[1][1] = 140 + panelImage.getHeight();
                    if (slidingIn) {
                        bounds[0][0] += slideAmount * 120 >> 10;
                        // Overshoot is clamped to targetX, so the equality test above ends the
                        // slide on the next tick.
                        if (bounds[0][0] > targetX)
                            bounds[0][0] = targetX;
                    } else {
                        bounds[0][0] -= slideAmount * 120 >> 10;
                        if (bounds[0][0] < targetX)
                            bounds[0][0] = targetX;
                    }
                    bounds[1][0] = bounds[0][0] + (107 + 12);
                } else if (panelState == 5 || panelState == 6) {
                    panelState = 0;
                } else {
                    panelState = 3;
                }
                return;
            }
            case 3:
                return;
            case 4:
                frameIndex = 0;
                return;
            case 0:
                return;
        }
    }

    /**
     * Draws the panel frame, then the icon over its top clipped to iconHeight. Only when no slide
     * is running does it also draw the 200x100 tiled text box, placed 100 pixels above the panel
     * but never above the board top, with the prepared text buffer drawn inside that box's clip.
     */
    public final void paint(Graphics graphics, boolean flag) {
        if (panelImage != null) {
            int panelW  = 107 + 12;
            int imgX    = bounds[0][0];
            int imgY    = bounds[0][1];
            int srcX    = frameIndex * panelW;
            int panelH  = panelImage.getHeight();
            drawClipped(graphics, panelImage,
                    Treat.boardX + imgX, Treat.boardY + imgY,
                    panelW, panelH, srcX, 0);

            // The icon is skipped once the panel lies wholly left of the board's x origin.
            if (selectedIndex >= 0 && selectedIcon != null && bounds[0][0] + panelW > 0) {
                drawClipped(graphics, selectedIcon,
                        Treat.boardX + imgX, Treat.boardY + imgY,
                        panelW, iconHeight, 0, 0);
            }

            if (currentLines != null && panelState != 1 && panelState != 2
                    && panelState != 5 && panelState != 6) {
                int boxY = imgY + Treat.boardY - 100;
                if (boxY < Treat.boardY) boxY = Treat.boardY;

                // Example: with boardX 0 and areaWidth 240, the box starts at (240 - 200) >> 1 =
                // 20.
                int boxX = (Treat.boardX + areaWidth - 200) >> 1;
                spriteSheet.drawTiles(graphics, boxX, boxY, 200, 100);
                graphics.setClip(boxX, boxY, 200, 100);

                graphics.setColor(0);
                GraphicsHelper.setStyle(0);
                GraphicsHelper.drawBuffer(graphics);
            }
        }
    }

    /**
     * Draws the part of the image starting at (srcX, srcY) by shifting the image and clipping to a
     * w by h window at (x, y). Width and height are trimmed where they cross areaWidth or
     * areaHeight, nothing is drawn if either trims to zero or below, and the earlier clip is
     * restored afterwards.
     */
    public final void drawClipped(Graphics graphics, Image image, int x, int y, int w, int h, int srcX, int srcY) {
        boolean visible = true;
        if (graphics == null || image == null) return;

        int origClipX = graphics.getClipX();
        int origClipY = graphics.getClipY();
        int origClipW = graphics.getClipWidth();
        int origClipH = graphics.getClipHeight();

        if (x + w > areaWidth) {
            if (x > areaWidth) {
                visible = false;
            } else {
                w = areaWidth - x;
                if (w <= 0) visible = false;
            }
        }
        if (y + h > areaHeight) {
            if (y > areaHeight) {
                visible = false;
            } else {
                h = areaHeight - y;
                if (h <= 0) visible = false;
            }
        }

        if (visible) {
            // With boardX 0 and x at -50, a 119-wide window clips to width 69 starting at 0, which
            // is the part still on the board.
            if (x < Treat.boardX)
                graphics.setClip(Treat.boardX, y, w + x, h);
            else
                graphics.setClip(x, y, w, h);

            graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(origClipX, origClipY, origClipW, origClipH);
        }
    }

    /**
     * Types 1, 2, 3 and 5 read the variant tables E to H, and the other listed types use fixed
     * ids. A type that is not listed leaves textId at -1, which is passed on to Resources.getText
     * unchanged. The text is wrapped by GraphicsHelper.wrapText into pages of lines, and pageCount
     * holds their number.
     */
    public final void loadTextForKey(int type, int variant) {
        pageCount = 1;
        int textId = -1;

        switch (type) {
            case 1: textId = variantIdsE[variant]; break;
            case 2: textId = variantIdsF[variant]; break;
            case 3: textId = variantIdsG[variant]; break;
            case 5: textId = variantIdsH[variant]; break;
            case 7: textId = 67; break;
            case 9: textId = 69; break;
            case 0: textId = 43; break;
            case 4: textId = 65; break;
            case 6: textId = 66; break;
            case 8: textId = 68; break;
        }

        currentText = Resources.getText(textId);
        pages = GraphicsHelper.wrapText(currentText, 3, 200, font);
        pageCount = pages.length;
    }

    public final boolean nextPage() {
        return showPage(pageIndex + 1);
    }

    /**
     * Returns false once pageNum reaches pageCount, so nextPage can be called until it reports the
     * end. A valid page becomes currentLines, and the text is laid out into a 200 by 90 frame at y
     * 57, centered horizontally on the screen.
     */
    public final boolean showPage(int pageNum) {
        pageIndex = pageNum;
        if (pageIndex < pageCount) {
            currentLines = pages[pageIndex];
            int boxX = (GameMIDlet.screenWidth - 200) >> 1;
            int boxY2 = 57;
            int[] flags = new int[3];
            GraphicsHelper.prepareFrame(boxX, boxY2, 200, 90, 0, 4, flags);
            GraphicsHelper.drawText(currentText);
            return true;
        }
        return false;
    }

    // Picks one of two icon variants at random for the given type
    public final void selectVariant(int type, boolean showText) {
        int roll = random.nextInt();
        // Integer.MIN_VALUE stays negative after negation, but its remainder by 2 is still 0, so
        // the variant is always 0 or 1.
        if (roll < 0) roll = -roll;

        switch (type) {
            case 0:
                // Clearing the index makes paint skip the icon.
                selectedIndex = -1;
                break;
            case 1: {
                int variant = roll % 2;
                selectedIcon = Resources.getImage(variantIdsA[variant]);
                selectedIndex = variant;
                if (showText) {
                    loadTextForKey(1, selectedIndex);
                    showPage(0);
                }
                break;
            }
            case 2: {
                int variant = roll % 2;
                selectedIcon = Resources.getImage(variantIdsB[variant]);
                selectedIndex = variant;
                if (showText) {
                    loadTextForKey(2, selectedIndex);
                    showPage(0);
                }
                break;
            }
            case 3: {
                int variant = roll % 2;
                selectedIcon = Resources.getImage(variantIdsC[variant]);
                selectedIndex = variant;
                if (showText) {
                    loadTextForKey(3, selectedIndex);
                    showPage(0);
                }
                break;
            }
            case 4: {
                int variant = roll % 2;
                selectedIcon = Resources.getImage(variantIdsD[variant]);
                selectedIndex = variant;
                if (showText) {
                    // This type reads its text from table H through key 5.
                    loadTextForKey(5, selectedIndex);
                    showPage(0);
                }
                break;
            }
        }

        if (selectedIcon != null && selectedIndex >= 0) {
            // Cached for paint.
            iconHeight = selectedIcon.getHeight();
        }
    }

    /**
     * From the left, the panel starts at -119 and stops at x 10 in state 1. From the right, it
     * starts at 220 and stops at 134 in state 2.
     */
    public final void enter() {
        if (slidingIn) {
            bounds[0][0] = -(107 + 12);
            bounds[1][0] = -(107 + 12);
            targetX      = 10;
            panelState   = 1;
            return;
        }
        bounds[0][0] = 220;
        bounds[1][0] = 220;
        targetX      = 134;
        panelState   = 2;
    }

    /**
     * Setting state 4 stops the slide, and updateSlide keeps frameIndex at 0 while in that state.
     */
    public final void hide() {
        panelState = 4;
        frameIndex = 0;
    }

    /**
     * Leaves on the side opposite to the one it entered from, ending in state 0 once updateSlide
     * reaches the target.
     */
    public final void slideOut() {
        if (slidingIn) {
            targetX    = 220;
            panelState = 5;
        } else {
            targetX    = -(107 + 12);
            panelState = 6;
        }
    }

    /**
     * Snaps the panel straight to targetX and keeps the previous bounds in savedBounds. The state
     * is unchanged, so a running slide state sees the target reached on its next updateSlide.
     */
    public final void saveBounds() {
        savedBounds[0][0] = bounds[0][0];
        savedBounds[0][1] = bounds[0][1];
        savedBounds[1][0] = bounds[1][0];
        savedBounds[1][1] = bounds[1][1];
        bounds[0][0] = targetX;
        bounds[1][0] = bounds[0][0] + (107 + 12);
    }
}
