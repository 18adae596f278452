/*
 * Builds a full-screen graphics settings menu with a header, a tab sidebar, a main panel of option
 * rows and an optional status panel, sized from the current window each frame. The constructor
 * captures a PendingSettings snapshot. Every control edits that snapshot, and it is committed once
 * when the screen closes. Rows are painted in extractBackground, toggle and slider widgets are
 * added in rebuildWidgets, and clicks on dropdown rows, header buttons and the sidebar are
 * resolved in mouseClicked. All three recompute the same Layout and RowGrid, so row indices and
 * pixel arithmetic must stay in step across them. A single dropdown menu, a typed FPS field and a
 * timed toast message are kept as screen fields and drawn over the panels.
 */
package com.beltemex.heiprism.client.gui;

import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class HeiPrismGraphicsScreen extends Screen {
    /**
     * ARGB colours shared by the drawing helpers. The high byte is alpha, so the low-alpha panel,
     * row and hover fills stay translucent over the backdrop, while BLUE, WHITE, MUTED and SUCCESS
     * are opaque.
     */
    private static final int
            BACKDROP = 0x0C000000,
            PANEL = 0x6C071018,
            PANEL_STRONG = 0x780A1520,
            ROW = 0x08000000,
            ROW_HOVER = 0x381B3443,
            ACTIVE = 0x4F0B75B8,
            BLUE = 0xFF4BC0FF,
            WHITE = 0xFFF6FAFD,
            MUTED = 0xFFA6B8C2,
            LINE = 0x50657A86,
            SEPARATOR = 0x383C505B,
            SUCCESS = 0xFF75E84F;
    /**
     * Base dropdown cell height; dropdownRowHeight lowers it to 19 or 16 on short windows.
     */
    private static final int DROPDOWN_ROW_HEIGHT = 22;
    /**
     * Upper bound on option entries per dropdown page; dropdownPageSize may pick fewer so the menu
     * fits the window height.
     */
    private static final int DROPDOWN_PAGE_SIZE = 8;
    /**
     * Sentinel values placed in dropdownValues for the paging cells; handleDropdown compares
     * against them before treating a value as an option to apply.
     */
    private static final String PREVIOUS_PAGE = "\0hp_previous";
    private static final String NEXT_PAGE = "\0hp_next";

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Pending copy of all options edited here; widgets and click handlers write into it, and
     * commitOnce hands it to commit when the screen goes away.
     */
    private final PendingSettings state;

    /**
     * Selected sidebar tab; it chooses which rows rebuildWidgets, drawMain and mouseClicked work
     * on.
     */
    private Tab tab = Tab.DISPLAY;
    /**
     * Last mouse position seen by the render callbacks; hit() tests against it, so hover
     * highlights follow the most recent frame rather than the click event.
     */
    private int mouseX;
    private int mouseY;
    /**
     * Set by commitOnce so the pending settings are committed only once per close.
     */
    private boolean committed;

    /**
     * Option key of the open dropdown, or null when no menu is open; it also selects the branch in
     * handleDropdown that applies the choice.
     */
    private String dropdownTarget;
    /**
     * Full value list of the open dropdown, matched by index with dropdownAllLabels; pages are cut
     * from these two arrays.
     */
    private String[] dropdownAllValues = new String[0];
    private String[] dropdownAllLabels = new String[0];
    /**
     * Entries of the current page only, plus up to two paging sentinels; drawDropdown and
     * handleDropdown index these arrays, not the full lists.
     */
    private String[] dropdownValues = new String[0];
    private String[] dropdownLabels = new String[0];
    private int dropdownPage;
    /**
     * Bounds of the row that opened the menu, kept so every page change can re-place the menu
     * against the same anchor.
     */
    private int dropdownAnchorX, dropdownAnchorY, dropdownAnchorW, dropdownAnchorH;
    /**
     * Menu geometry derived by rebuildDropdownPage; dropdownRows and dropdownCols describe a
     * column-major grid of cells.
     */
    private int dropdownX, dropdownY, dropdownW, dropdownRows, dropdownCols;
    /**
     * Message shown in place of the section subtitle until toastUntil (epoch milliseconds) has
     * passed.
     */
    private String toast = "";
    private long toastUntil;
    /**
     * True while the FPS value cell accepts typed digits; keyPressed and charTyped then consume
     * input, and fpsInput holds up to four digits.
     */
    private boolean fpsTyping;
    private String fpsInput = "";

    public HeiPrismGraphicsScreen(Screen parent) {
        super(Component.literal("Gráficos Hei Prism"));
        this.parent = parent;
        // The snapshot is taken once per screen instance, so leaving to a child screen and coming
        // back keeps the same pending edits.
        this.state = PendingSettings.capture();
    }

    @Override
    protected void init() {
        super.init();
        // Cleared on every init so a screen shown again commits on its next close.
        committed = false;
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // The preset is normalised before the widgets are read from state, so sliders and toggles
        // start from the adjusted values.
        HpShaderModeSupport.normalizeStatePreset(state);
        clearWidgets();
        // Any rebuild also drops an open menu, so its geometry never refers to a layout that has
        // changed.
        closeDropdown();
        Layout layout = layout();
        // No widgets are added when the window is too small or a blocking mod is present; drawMain
        // shows a message panel in those cases instead.
        if (layout.tooSmall || CompatibilityBridge.hasBlockingMods()) return;
        // Widgets are placed on the same RowGrid that the draw methods use for labels, so each
        // widget's row index must match the row painted for that option.
        RowGrid rows = rows(layout, tab);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        switch (tab) {
            case DISPLAY -> {
                // The toggle's predicate returns false when the window mode could not be switched,
                // and state is only updated after a successful switch.
                addToggle(x, rows.y(0), width, height, "Tela cheia", state.fullscreen, value -> {
                    if (!OptionBridge.applyFullscreenNow(value)) {
                        toast("Não foi possível alternar a tela cheia.");
                        return false;
                    }
                    // State stores what windowFullscreen reports back for the requested value, not
                    // the requested value itself.
                    state.fullscreen = OptionBridge.windowFullscreen(value);
                    state.markDirty();
                    toast(state.fullscreen ? "Tela cheia ativada." : "Tela cheia desativada.");
                    return true;
                });
                if (OptionBridge.available("exclusiveFullscreen")) addToggle(x, rows.y(1), width, height, "Tela cheia exclusiva", state.exclusiveFullscreen, value -> {
                    state.exclusiveFullscreen = value;
                    state.markDirty();
                    return true;
                });

                // Row 2 (resolution) has no widget; it follows the current window.
                addToggle(x, rows.y(3), width, height, "VSync", state.vsync, value -> {
                    state.vsync = value;
                    state.markProfileDirty();
                    return true;
                });
                // The slider works on a 0..1 ratio; fpsRatio and fpsFromRatio map it to the
                // 30..350 cap and the unlimited value.
                addSlider(x, rows.y(4), width, height, "FPS máximo", fpsRatio(state.fps), ratio -> {
                    state.fps = fpsFromRatio(ratio);
                    state.markProfileDirty();
                });
                addSlider(x, rows.y(5), width, height, "Brilho", state.gamma, value -> {
                    state.gamma = value;
                    state.markDirty();
                });
                int maxScale = OptionBridge.guiScaleMax();
                // GUI scale 0 is drawn as "Auto"; the ratio is the scale divided by guiScaleMax,
                // and roundRange maps it back onto 0..maxScale.
                addSlider(x, rows.y(6), width, height, "Escala da GUI", state.guiScale / (double) maxScale, ratio -> {
                    state.guiScale = roundRange(ratio, 0, maxScale);
                    state.markDirty();
                });
                // Maps 30..110 degrees to 0..1. A ratio of 0.5 gives 30 + round(0.5 × 80) = 70.
                addSlider(x, rows.y(7), width, height, "Campo de Visão", (state.fov - 30) / 80.0, ratio -> {
                    state.fov = roundRange(ratio, 30, 110);
                    state.markDirty();
                });
            }
            case QUALITY -> {
                // Quality rows 0, 2 and 3 get no widget because they are dropdowns opened from
                // mouseClicked; only rows 1, 4, 5 and 6 carry controls.
                if (OptionBridge.available("ambientOcclusion")) addToggle(x, rows.y(1), width, height, "Oclusão ambiente", state.ambientOcclusion, value -> {
                    state.ambientOcclusion = value;
                    state.markProfileDirty();
                    return true;
                });
                addSlider(x, rows.y(4), width, height, "Mipmaps", state.mipmaps / 4.0, ratio -> {
                    state.mipmaps = roundRange(ratio, 0, 4);
                    state.markProfileDirty();
                });
                if (OptionBridge.available("biomeBlendRadius")) addSlider(x, rows.y(5), width, height, "Mistura de biomas", state.biomeBlendRadius / 7.0, ratio -> {
                    state.biomeBlendRadius = roundRange(ratio, 0, 7);
                    state.markProfileDirty();
                });
                if (OptionBridge.available("entityShadows")) addToggle(x, rows.y(6), width, height, "Sombras de entidades", state.entityShadows, value -> {
                    state.entityShadows = value;
                    state.markProfileDirty();
                    return true;
                });
            }
            case PERFORMANCE -> {
                // Maps 2..32 chunks onto the slider: 12 chunks gives (12 − 2) / 30 ≈ 0.333, and
                // roundRange turns that ratio back into 2 + round(10.0) = 12.
                addSlider(x, rows.y(0), width, height, "Distância de renderização", (state.renderDistance - 2) / 30.0, ratio -> {
                    state.renderDistance = roundRange(ratio, 2, 32);
                    state.markProfileDirty();
                });
                addSlider(x, rows.y(1), width, height, "Distância de simulação", (state.simulationDistance - 5) / 27.0, ratio -> {
                    state.simulationDistance = roundRange(ratio, 5, 32);
                    state.markProfileDirty();
                });
                // Entity distance scaling is kept as a double from 0.5 to 5.0 without rounding; a
                // ratio of 0.5 stores 0.5 + 2.25 = 2.75, drawn as 275%.
                if (OptionBridge.available("entityDistanceScaling")) addSlider(x, rows.y(2), width, height, "Distância de entidades", (state.entityDistanceScaling - 0.5) / 4.5, ratio -> {
                    state.entityDistanceScaling = 0.5 + ratio * 4.5;
                    state.markProfileDirty();
                });
                // Fade-in time runs from 0 to 2.0 and is drawn in milliseconds, so a ratio of
                // 0.375 stores 0.75 and shows "750 ms".
                if (OptionBridge.available("chunkSectionFadeInTime")) addSlider(x, rows.y(4), width, height, "Aparição de chunks", state.chunkSectionFadeInTime / 2.0, ratio -> {
                    state.chunkSectionFadeInTime = ratio * 2.0;
                    state.markProfileDirty();
                });
            }
            case SHADERS -> {
                if (ShaderBridge.isIrisPresent()) {
                    // The toggle is only added when Iris is present, and its result comes from
                    // HpShaderUiActions.applyToggle.
                    addToggle(x, rows.y(0), width, height, "Sombreadores", ShaderBridge.shadersEnabled(),
                            value -> HpShaderUiActions.applyToggle(this, value));
                }
            }
            case DETAILS -> {
                if (OptionBridge.available("improvedTransparency")) addToggle(x, rows.y(0), width, height, "Transparência melhorada", state.improvedTransparency, value -> {
                    state.improvedTransparency = value;
                    state.markProfileDirty();
                    return true;
                });
                if (OptionBridge.available("cutoutLeaves")) addToggle(x, rows.y(1), width, height, "Folhas recortadas", state.cutoutLeaves, value -> {
                    state.cutoutLeaves = value;
                    state.markProfileDirty();
                    return true;
                });
                // Stores an index from 0 to 3, which anisotropyLabel draws as Off, 2x, 4x or 8x.
                if (OptionBridge.available("maxAnisotropyBit")) addSlider(x, rows.y(3), width, height, "Anisotropia", state.maxAnisotropyBit / 3.0, ratio -> {
                    state.maxAnisotropyBit = roundRange(ratio, 0, 3);
                    state.markProfileDirty();
                });
                if (OptionBridge.available("bobView")) addToggle(x, rows.y(4), width, height, "Balanço da câmera", state.bobView, value -> {
                    state.bobView = value;
                    state.markDirty();
                    return true;
                });
                // FOV effect and screen distortion use the slider ratio directly as a 0..1 value,
                // shown as a percentage by percentRatio.
                if (OptionBridge.available("fovEffectScale")) addSlider(x, rows.y(5), width, height, "Efeito dinâmico de FOV", state.fovEffectScale, value -> {
                    state.fovEffectScale = value;
                    state.markDirty();
                });
                if (OptionBridge.available("screenEffectScale")) addSlider(x, rows.y(6), width, height, "Distorção de tela", state.screenEffectScale, value -> {
                    state.screenEffectScale = value;
                    state.markDirty();
                });
            }
            default -> {
            }
        }
    }

    private void addToggle(int x, int y, int width, int height, String label, boolean value, Predicate<Boolean> action) {
        String displayLabel = HpI18n.ui(this, label);
        // The toggle sits flush with the row's right edge minus 8 px; toggleRow clips the label
        // against a wider 42/58 px reserve.
        int toggleWidth = width < 240 ? 34 : 42;
        addRenderableWidget(new HpToggle(x + width - toggleWidth - 8, y, toggleWidth, height, displayLabel, value, action));
    }

    private void addSlider(int x, int y, int width, int height, String label, double ratio,
                           DoubleConsumer action) {
        String displayLabel = HpI18n.ui(this, label);
        int valueWidth = width < 240 ? 40 : 54;
        // Slider width follows three row-width tiers clamped to pixel bounds. sliderRow repeats
        // the same formula so the label stops short of the slider.
        int sliderWidth = width < 210 ? clamp(width * 35 / 100, 42, 72)
                : width < 360 ? clamp(width * 34 / 100, 58, 140)
                : clamp(width * 38 / 100, 80, 190);
        // The slider sits left of the value column. For a 300 px row, valueWidth is 54 and
        // sliderWidth is clamp(102, 58, 140) = 102, so the slider starts 300 − 54 − 6 − 102 − 6 =
        // 132 px into the row.
        addRenderableWidget(new HpSlider(x + width - valueWidth - 6 - sliderWidth - 6, y,
                sliderWidth, height, displayLabel, ratio, action));
    }

    private RowGrid rows(Layout layout, Tab tab) {
        // Rows are inset 12 px on each side of the main panel.
        int x = layout.mainX + 12;
        int width = layout.mainW - 24;
        // On a narrow main panel the shader tab uses a 7 px inset so its wider controls still fit.
        if (tab == Tab.SHADERS && layout.mainW < 220) {
            x = layout.mainX + 7;
            width = layout.mainW - 14;
        }
        int count;
        int gap;
        int minimum;
        int maximum;
        // Each tab chooses its row count, gap and height bounds. Gaps shrink in steps below 250
        // and 180 px of content height, so short windows keep every row on screen.
        switch (tab) {
            case DISPLAY -> {
                count = 8;
                gap = layout.contentH < 180 ? 2 : layout.contentH < 250 ? 3 : 4;
                minimum = 18;
                maximum = 32;
            }
            case QUALITY, DETAILS -> {
                count = 7;
                gap = layout.contentH < 180 ? 1 : layout.contentH < 250 ? 2 : 4;
                minimum = 18;
                maximum = 34;
            }
            case PERFORMANCE -> {
                count = 6;
                gap = layout.contentH < 180 ? 2 : layout.contentH < 250 ? 4 : 6;
                minimum = 20;
                maximum = 36;
            }
            case SHADERS -> {
                count = 7;
                gap = layout.contentH < 180 ? 1 : layout.contentH < 250 ? 2 : 4;
                minimum = 18;
                maximum = 32;
            }
            case SYSTEM -> {
                count = 4;
                gap = layout.contentH < 180 ? 2 : layout.contentH < 250 ? 4 : 6;
                minimum = 22;
                maximum = 38;
            }
            // The switch names all six Tab constants, so this branch is only reached if a constant
            // is added without a case here.
            default -> throw new IllegalStateException("Aba desconhecida: " + tab);
        }
        int startY = rowsStart(layout);
        // Width is kept at least 1 so later width-based arithmetic never works with zero or
        // negative widths.
        int height = rowHeight(layout, startY, count, gap, minimum, maximum);
        return new RowGrid(x, Math.max(1, width), startY, height, gap, count);
    }

    private Layout layout() {
        // All sizes derive from the scaled screen size. For 854×480: margin 7, header 60, gap 6,
        // contentY 67 and contentH 406; the sidebar is 122 wide, the main panel starts at 135, and
        // the right panel (179 wide at x 668) leaves mainW = 527.
        int margin = clamp(width / 110, 3, 10);
        int headerH = clamp(height / 8, 34, 64);
        int gap = clamp(width / 140, 3, 8);
        int contentY = margin + headerH;
        int contentH = Math.max(1, height - margin - contentY);

        // Sidebar width follows fixed pixel ranges instead of a fixed percentage.
        int sideW;
        // Example for a 400 px wide window: 400 / 6 = 66, inside the 58..78 band, so the sidebar
        // is 66 px.
        if (width < 360) sideW = clamp(width / 5, 48, 60);
        else if (width < 520) sideW = clamp(width / 6, 58, 78);
        else if (width < 700) sideW = clamp(width / 7, 76, 100);
        else sideW = clamp(width / 7, 92, 128);

        int sideX = margin;
        int mainX = sideX + sideW + gap;
        // The status panel needs both a wide window and at least 235 px of content height.
        boolean showRight = width >= 800 && contentH >= 235;
        int rightW = showRight ? clamp(width * 21 / 100, 166, 210) : 0;
        int rightX = showRight ? width - margin - rightW : width - margin;
        int mainW = rightX - (showRight ? gap : 0) - mainX;

        // Drop the right panel when the main panel gets too narrow, then narrow the sidebar.
        if (mainW < 330) {
            showRight = false;
            rightW = 0;
            rightX = width - margin;
            mainW = rightX - mainX;
        }
        // Second fallback: a main panel under 210 px with a wide sidebar shrinks the sidebar to
        // between 48 and 68 px and gives the freed width to the main panel.
        if (mainW < 210 && sideW > 60) {
            sideW = Math.max(48, Math.min(68, width / 5));
            mainX = sideX + sideW + gap;
            mainW = rightX - (showRight ? gap : 0) - mainX;
        }

        // The compact header replaces the long title and preset chips with a shorter title and a
        // small mode area next to the back button.
        boolean compactHeader = width < 700 || headerH < 46;
        // Any one of these limits hides the widgets and tab content; drawSidebar and drawMain then
        // show placeholders.
        boolean tooSmall = width < 250 || height < 158 || mainW < 135 || contentH < 116;
        return new Layout(margin, headerH, contentY, contentH, sideX, sideW, mainX, Math.max(1, mainW), rightX, rightW, gap, showRight, compactHeader, tooSmall);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The mouse position is stored before any drawing so that every hover check in this frame
        // uses it.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        Layout l = layout();

        // Panels are painted under the widgets in the background pass; the header strip and its
        // accent line sit above contentY.
        super.extractBackground(graphics, mouseX, mouseY, delta);
        graphics.fill(0, 0, width, height, BACKDROP);
        graphics.fill(0, 0, width, l.contentY - Math.max(1, l.margin / 2), 0x2C071018);
        graphics.fill(0, l.contentY - 1, width, l.contentY, 0x344BC0FF);

        drawHeader(graphics, l);
        drawPanels(graphics, l);
        drawSidebar(graphics, l);
        drawMain(graphics, l);
        if (l.showRight) drawRight(graphics, l);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The dropdown is drawn after super has drawn the widgets, so the open menu covers the
        // toggles and sliders beneath it.
        drawDropdown(graphics);
    }

    private void drawPanels(GuiGraphicsExtractor graphics, Layout l) {
        panel(graphics, l.sideX, l.contentY, l.sideW, l.contentH);
        panel(graphics, l.mainX, l.contentY, l.mainW, l.contentH);
        if (l.showRight) panel(graphics, l.rightX, l.contentY, l.rightW, l.contentH);
    }

    private void drawHeader(GuiGraphicsExtractor graphics, Layout l) {
        // With headerH 60 the logo is clamp(50, 24, 42) = 42 px tall and clamp(round(53.76), 34,
        // 54) = 54 px wide.
        int logoH = clamp(l.headerH - 10, 24, 42);
        int logoW = clamp((int) Math.round(logoH * 1.28), 34, 54);
        int logoY = l.margin + Math.max(2, (l.headerH - logoH) / 2);
        drawHp(graphics, l.margin + 5, logoY, logoW, logoH);

        // Square buttons sit at the right edge with close outermost and back 4 px to its left;
        // mouseClicked recomputes the same values to hit-test them.
        int buttonSize = clamp(l.headerH - 16, 18, 22);
        int buttonY = l.margin + Math.max(2, (l.headerH - buttonSize) / 2);
        int close = width - l.margin - buttonSize;
        int back = close - buttonSize - 4;

        // Keep the title clear of the mode button area.
        int modeW = l.compactHeader ? 50 : 0;
        // In compact mode a 50 px mode area with a 4 px gap is reserved left of the back button,
        // and the title is clipped before it.
        int modeGap = l.compactHeader ? 4 : 0;
        int modeX = back - modeW - modeGap;
        int titleX = l.margin + logoW + 14;
        int titleRight = (l.compactHeader ? modeX : back) - 7;

        graphics.fill(titleX - 8, buttonY - 4, back - 6, buttonY + buttonSize + 4, 0x17000000);
        graphics.fill(titleX - 8, buttonY - 4, back - 6, buttonY - 3, 0x304BC0FF);
        int titleW = Math.max(20, titleRight - titleX);
        // The title is skipped altogether when fewer than 42 px remain for it.
        if (titleW >= 42) {
            text(graphics, l.compactHeader ? "Hei Prism" : "Gráficos Hei Prism", titleX, buttonY + 2, WHITE, titleW);
            if (!l.compactHeader && l.headerH >= 48) text(graphics, "Minecraft 26.2", titleX, buttonY + 17, MUTED, Math.min(120, titleW));
        }

        if (l.compactHeader) {
            modeAccessButton(graphics, modeX, buttonY, modeW, buttonSize, hit(modeX, buttonY, modeW, buttonSize));
            centered(graphics, "", modeX + modeW / 2, buttonY + buttonSize / 2 - 4, WHITE, modeW - 6);
        }

        buttonBox(graphics, back, buttonY, buttonSize, buttonSize, hit(back, buttonY, buttonSize, buttonSize));
        drawBack(graphics, back, buttonY, buttonSize, buttonSize);
        buttonBox(graphics, close, buttonY, buttonSize, buttonSize, hit(close, buttonY, buttonSize, buttonSize));
        drawX(graphics, close, buttonY, buttonSize, buttonSize);

        // The compact header shows no preset buttons.
        if (!l.compactHeader) {
            // The mode button sits a fixed 150 px right of the title start, so on narrow
            // non-compact headers it can overlap the title text.
            int modeBtnX = titleX + 150;
            int modeBtnW = 66;
            modeAccessButton(graphics, modeBtnX, buttonY, modeBtnW, buttonSize,
                    tab == Tab.SHADERS || hit(modeBtnX, buttonY, modeBtnW, buttonSize));
            centered(graphics, "", modeBtnX + modeBtnW / 2, buttonY + buttonSize / 2 - 4, WHITE, modeBtnW - 8);

            String[] presetLabels = {"Ultra", "Alto", "Médio", "Baixo", "Batata"};
            int presetX = modeBtnX + modeBtnW + 6;
            int presetAreaW = Math.max(0, back - 9 - presetX);
            // Five chips share the space between the mode button and the back button, minus four 4
            // px gaps. For 854 px: (799 − 9 − 297 − 16) / 5 = 95 px each; below 44 px no chips are
            // drawn.
            int chipW = (presetAreaW - 16) / 5;
            if (chipW >= 44) {
                for (int i = 0; i < presetLabels.length; i++) {
                    int bx = presetX + i * (chipW + 4);
                    boolean active = presetLabels[i].equals(state.hpPreset);
                    buttonBox(graphics, bx, buttonY, chipW, buttonSize,
                            (active || hit(bx, buttonY, chipW, buttonSize)) & HpShaderModeSupport.isIndexSupported(i));
                    centered(graphics, presetLabels[i], bx + chipW / 2, buttonY + buttonSize / 2 - 4, active ? WHITE : MUTED, chipW - 6);
                }
            }
        }
    }

    private void drawSidebar(GuiGraphicsExtractor graphics, Layout l) {
        if (l.tooSmall) {
            centered(graphics, "HP", l.sideX + l.sideW / 2, l.contentY + l.contentH / 2 - 4, MUTED, l.sideW - 8);
            return;
        }
        Tab[] tabs = Tab.values();
        int pad = sidebarPad(l);
        int gap = sidebarGap(l);
        int h = sidebarNavHeight(l);
        int startY = sidebarStartY(l, h, gap);
        // Sidebars narrower than 64 px show the one-letter compactLabel centred instead of the
        // full label.
        boolean compactLabels = l.sideW < 64;
        for (int i = 0; i < tabs.length; i++) {
            Tab item = tabs[i];
            int y = startY + i * (h + gap);
            boolean selected = item == tab;
            boolean hovered = hit(l.sideX + pad, y, l.sideW - pad * 2, h);
            // The selected tab fills with ACTIVE and gains a 3 px blue bar; hovering only applies
            // ROW_HOVER.
            if (selected || hovered)
                graphics.fill(l.sideX + pad, y, l.sideX + l.sideW - pad, y + h, selected ? ACTIVE : ROW_HOVER);
            if (selected) graphics.fill(l.sideX + pad, y + 3, l.sideX + pad + 3, y + h - 3, BLUE);

            String label = compactLabels ? item.compactLabel : item.label;
            if (compactLabels) centered(graphics, label, l.sideX + l.sideW / 2, y + h / 2 - 4, selected ? WHITE : MUTED, l.sideW - pad * 2 - 4);
            else text(graphics, label, l.sideX + pad + 9, y + h / 2 - 4, selected ? WHITE : MUTED, l.sideW - pad * 2 - 13);
        }
    }

    private int sidebarPad(Layout l) {
        return l.sideW < 64 ? 3 : 6;
    }

    private int sidebarGap(Layout l) {
        return l.contentH < 180 ? 2 : l.contentH < 240 ? 3 : 5;
    }

    private int sidebarNavHeight(Layout l) {
        int gap = sidebarGap(l);
        int availableH = Math.max(1, l.contentH - 10);
        // The 6 and 5 are the six Tab constants and the five gaps between them; adding a tab
        // requires updating this and sidebarStartY. For contentH 406 and gap 5: (396 − 25) / 6 =
        // 61, capped to 38.
        return Math.min(38, Math.max(13, (availableH - gap * 5) / 6));
    }

    private int sidebarStartY(Layout l, int h, int gap) {
        int totalH = h * 6 + gap * 5;
        // Centres the tab stack vertically. With h 38 and gap 5 the stack is 253 px tall, so in a
        // 406 px panel it starts 76 px below contentY, and never less than 3 px below.
        return l.contentY + Math.max(3, (l.contentH - totalH) / 2);
    }

    private void drawMain(GuiGraphicsExtractor graphics, Layout l) {
        // Blocking mods take priority over the too-small message and over every tab body.
        if (CompatibilityBridge.hasBlockingMods()) {
            drawIncompatibility(graphics, l);
            return;
        }
        if (l.tooSmall) {
            int x = l.mainX + 14;
            int y = l.contentY + 18;
            text(graphics, "JANELA EXTREMAMENTE PEQUENA", x, y, BLUE, l.mainW - 28);
            text(graphics, "O HP se adapta automaticamente; só este tamanho extremo não comporta a fonte.", x, y + 24, WHITE, l.mainW - 28);
            text(graphics, "Aumente alguns pixels para os controles voltarem automaticamente.", x, y + 42, MUTED, l.mainW - 28);
            return;
        }
        switch (tab) {
            case DISPLAY -> drawDisplay(graphics, l);
            case QUALITY -> drawQuality(graphics, l);
            case PERFORMANCE -> drawPerformance(graphics, l);
            case SHADERS -> drawShaders(graphics, l);
            case DETAILS -> drawDetails(graphics, l);
            case SYSTEM -> drawSystem(graphics, l);
        }
    }

    private void sectionTitle(GuiGraphicsExtractor graphics, Layout l, String title, String subtitle) {
        String translatedTitle = HpI18n.ui(this, title);
        String translatedSubtitle = HpI18n.ui(this, subtitle);
        int x = l.mainX + (l.mainW < 220 ? 8 : 14);
        int y = l.contentY + (l.contentH < 180 ? 5 : 9);
        graphics.fill(x - 6, y, x - 3, y + 10, BLUE);
        text(graphics, translatedTitle, x, y, BLUE, l.mainW - (x - l.mainX) * 2);
        if (l.contentH >= 215) {
            // The toast replaces the subtitle only while it is unexpired, and only on panels at
            // least 215 px tall, so short windows never draw toasts here.
            boolean showToast = !toast.isEmpty() && System.currentTimeMillis() <= toastUntil;
            text(graphics, showToast ? toast : translatedSubtitle, x, y + 16,
                    showToast ? WHITE : MUTED, l.mainW - (x - l.mainX) * 2);
        }
    }

    // Returns the first y coordinate below the title/toast.
    private int rowsStart(Layout l) {
        // Mirrors sectionTitle's layout: 22 px when the title is packed tight, 27 px when there is
        // no subtitle line, and 43 px when the subtitle or toast line is drawn.
        if (l.contentH < 180) return l.contentY + 22;
        return l.contentY + (l.contentH >= 215 ? 43 : 27);
    }

    private int rowHeight(Layout l, int startY, int count, int gap, int min, int max) {
        // Splits the remaining height over count rows after the gaps and a 5 px bottom margin. For
        // the display tab at contentH 406: 67 + 406 − 110 − 28 − 5 = 330, 330 / 8 = 41, capped to
        // 32.
        int available = l.contentY + l.contentH - startY - gap * (count - 1) - 5;
        int natural = count <= 0 ? max : available / count;
        // The lower bound drops to 9 or 13 px on short panels, so rows can shrink below the tab's
        // own minimum to keep all of them on screen.
        return Math.max(l.contentH < 180 ? 9 : (l.contentH < 220 ? 13 : min), Math.min(max, natural));
    }

    private void drawDisplay(GuiGraphicsExtractor graphics, Layout l) {
        sectionTitle(graphics, l, "CONFIGURAÇÕES DE TELA", "Ajuste livremente. O Hei Prism salva tudo ao sair.");
        RowGrid rows = rows(l, Tab.DISPLAY);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        toggleRow(graphics, x, rows.y(0), width, height, "Tela cheia", state.fullscreen);
        if (OptionBridge.available("exclusiveFullscreen")) toggleRow(graphics, x, rows.y(1), width, height, "Tela cheia exclusiva", state.exclusiveFullscreen);
        else valueRow(graphics, x, rows.y(1), width, height, "Tela cheia exclusiva", "Não disponível");
        valueRow(graphics, x, rows.y(2), width, height, "Resolução", OptionBridge.resolution());
        toggleRow(graphics, x, rows.y(3), width, height, "VSync", state.vsync);
        // While typing, the FPS cell shows the raw input with a trailing underscore as a cursor.
        sliderRow(graphics, x, rows.y(4), width, height, "FPS máximo", fpsTyping ? fpsInput + "_" : fpsLabel(state.fps));
        sliderRow(graphics, x, rows.y(5), width, height, "Brilho", (int) Math.round(state.gamma * 100) + "%");
        // A stored scale of 0 or below is drawn as "Auto"; anything else is drawn as "<n>x".
        sliderRow(graphics, x, rows.y(6), width, height, "Escala da GUI", state.guiScale <= 0 ? "Auto" : state.guiScale + "x");
        sliderRow(graphics, x, rows.y(7), width, height, "Campo de Visão", state.fov + "°");
    }

    private void drawQuality(GuiGraphicsExtractor graphics, Layout l) {
        sectionTitle(graphics, l, "QUALIDADE", "Cada controle aparece uma única vez no Hei Prism.");
        RowGrid rows = rows(l, Tab.QUALITY);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        dropRow(graphics, x, rows.y(0), width, height, "Qualidade gráfica", enumLabel("graphicsPreset", state.graphicsPreset));
        if (OptionBridge.available("ambientOcclusion")) toggleRow(graphics, x, rows.y(1), width, height, "Oclusão ambiente", state.ambientOcclusion);
        else valueRow(graphics, x, rows.y(1), width, height, "Oclusão ambiente", "Padrão do jogo");
        dropRow(graphics, x, rows.y(2), width, height, "Nuvens", enumLabel("cloudStatus", state.clouds));
        dropRow(graphics, x, rows.y(3), width, height, "Partículas", enumLabel("particles", state.particles));
        sliderRow(graphics, x, rows.y(4), width, height, "Mipmaps", String.valueOf(state.mipmaps));
        if (OptionBridge.available("biomeBlendRadius")) sliderRow(graphics, x, rows.y(5), width, height, "Mistura de biomas", state.biomeBlendRadius == 0 ? "Off" : state.biomeBlendRadius + " blocos");
        else valueRow(graphics, x, rows.y(5), width, height, "Mistura de biomas", "Padrão do jogo");
        if (OptionBridge.available("entityShadows")) toggleRow(graphics, x, rows.y(6), width, height, "Sombras de entidades", state.entityShadows);
        else valueRow(graphics, x, rows.y(6), width, height, "Sombras de entidades", "Padrão do jogo");
    }

    private void drawPerformance(GuiGraphicsExtractor graphics, Layout l) {
        sectionTitle(graphics, l, "DESEMPENHO", "Controles únicos de distância e atualização de chunks.");
        RowGrid rows = rows(l, Tab.PERFORMANCE);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        sliderRow(graphics, x, rows.y(0), width, height, "Renderização", state.renderDistance + " chunks");
        sliderRow(graphics, x, rows.y(1), width, height, "Simulação", state.simulationDistance + " chunks");
        if (OptionBridge.available("entityDistanceScaling")) sliderRow(graphics, x, rows.y(2), width, height, "Distância de entidades", (int) Math.round(state.entityDistanceScaling * 100) + "%");
        else valueRow(graphics, x, rows.y(2), width, height, "Distância de entidades", "Padrão do jogo");
        if (OptionBridge.available("prioritizeChunkUpdates")) dropRow(graphics, x, rows.y(3), width, height, "Atualização de chunks", enumLabel("prioritizeChunkUpdates", state.chunkUpdatePriority));
        else valueRow(graphics, x, rows.y(3), width, height, "Atualização de chunks", "Automática");
        if (OptionBridge.available("chunkSectionFadeInTime")) sliderRow(graphics, x, rows.y(4), width, height, "Aparição de chunks", (int) Math.round(state.chunkSectionFadeInTime * 1000) + " ms");
        else valueRow(graphics, x, rows.y(4), width, height, "Aparição de chunks", "Padrão do jogo");

        // The "Padrões seguros" button is centred in row 5, from 96 to 150 px wide; mouseClicked
        // repeats this width to hit-test it.
        int actionW = Math.min(150, Math.max(96, width / 3));
        int actionX = x + (width - actionW) / 2;
        int actionY = rows.y(5);
        buttonBox(graphics, actionX, actionY, actionW, height, hit(actionX, actionY, actionW, height));
        centered(graphics, "Padrões seguros", actionX + actionW / 2, actionY + height / 2 - 4, WHITE, actionW - 8);
    }

    private void drawIncompatibility(GuiGraphicsExtractor graphics, Layout l) {
        int x = l.mainX + 16;
        int y = l.contentY + 18;
        int width = l.mainW - 32;
        text(graphics, "MOD INCOMPATÍVEL DETECTADO", x, y, 0xFFFF7B7B, width);
        text(graphics, CompatibilityBridge.blockingSummary(), x, y + 26, WHITE, width);
        text(graphics, "O Hei Prism não usa nem incorpora código desses mods.", x, y + 50, MUTED, width);
        text(graphics, "Remova o mod incompatível para habilitar as configurações HP.", x, y + 68, MUTED, width);
        text(graphics, "Dependências internas de renderização são gerenciadas automaticamente pelo Hei Prism.", x, y + 92, MUTED, width);
    }

    private void drawDetails(GuiGraphicsExtractor graphics, Layout l) {
        sectionTitle(graphics, l, "DETALHES", "Opções gráficas extras do Minecraft 26.2, sem duplicação.");
        RowGrid rows = rows(l, Tab.DETAILS);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        if (OptionBridge.available("improvedTransparency")) toggleRow(graphics, x, rows.y(0), width, height, "Transparência melhorada", state.improvedTransparency);
        else valueRow(graphics, x, rows.y(0), width, height, "Transparência melhorada", "Não disponível");
        if (OptionBridge.available("cutoutLeaves")) toggleRow(graphics, x, rows.y(1), width, height, "Folhas recortadas", state.cutoutLeaves);
        else valueRow(graphics, x, rows.y(1), width, height, "Folhas recortadas", "Não disponível");
        if (OptionBridge.available("textureFiltering")) dropRow(graphics, x, rows.y(2), width, height, "Filtro de textura", enumLabel("textureFiltering", state.textureFiltering));
        else valueRow(graphics, x, rows.y(2), width, height, "Filtro de textura", "Não disponível");
        if (OptionBridge.available("maxAnisotropyBit")) sliderRow(graphics, x, rows.y(3), width, height, "Anisotropia", anisotropyLabel(state.maxAnisotropyBit));
        else valueRow(graphics, x, rows.y(3), width, height, "Anisotropia", "Não disponível");
        if (OptionBridge.available("bobView")) toggleRow(graphics, x, rows.y(4), width, height, "Balanço da câmera", state.bobView);
        else valueRow(graphics, x, rows.y(4), width, height, "Balanço da câmera", "Não disponível");
        if (OptionBridge.available("fovEffectScale")) sliderRow(graphics, x, rows.y(5), width, height, "Efeito dinâmico de FOV", percentRatio(state.fovEffectScale));
        else valueRow(graphics, x, rows.y(5), width, height, "Efeito dinâmico de FOV", "Não disponível");
        if (OptionBridge.available("screenEffectScale")) sliderRow(graphics, x, rows.y(6), width, height, "Distorção de tela", percentRatio(state.screenEffectScale));
        else valueRow(graphics, x, rows.y(6), width, height, "Distorção de tela", "Não disponível");
    }

    private void drawSystem(GuiGraphicsExtractor graphics, Layout l) {
        sectionTitle(graphics, l, "SISTEMA", "Informações do ambiente e compatibilidade.");
        RowGrid rows = rows(l, Tab.SYSTEM);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        valueRow(graphics, x, rows.y(0), width, height, "Java", SystemBridge.javaLabel());
        valueRow(graphics, x, rows.y(1), width, height, "Sistema", SystemBridge.osLabel());
        valueRow(graphics, x, rows.y(2), width, height, "Compatibilidade", CompatibilityBridge.statusLabel());
        // A negative RAM percentage is drawn as "—" by percent().
        valueRow(graphics, x, rows.y(3), width, height, "RAM da JVM", percent(SystemBridge.ramPercent()));
    }

    private void drawRight(GuiGraphicsExtractor graphics, Layout l) {
        int x = l.rightX + 12;
        int width = l.rightW - 24;
        int y = l.contentY + 12;
        text(graphics, "STATUS DO SISTEMA", x, y, BLUE, width);
        y += 25;
        status(graphics, x, y, width, "Iris", ShaderBridge.isIrisPresent());
        y += 26;
        status(graphics, x, y, width, "Vitrail", ShaderBridge.isVitrailPresent());

        y += 34;
        text(graphics, "USO DE RECURSOS", x, y, BLUE, width);
        y += 22;
        // Rows step 22 px down from the heading; each resource bar is scaled from a 0..100
        // percentage.
        resource(graphics, x, y, width, "CPU", SystemBridge.cpuPercent());
        y += 22;
        resource(graphics, x, y, width, "RAM", SystemBridge.ramPercent());
        y += 22;
        resource(graphics, x, y, width, "GPU", SystemBridge.gpuPercent());
    }

    private void toggleRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, boolean enabled) {
        String displayLabel = HpI18n.ui(this, label);
        row(graphics, x, y, width, height);
        // Reserves the toggle's column when clipping the label; it is wider than the 34/42 px
        // widget that addToggle places.
        int toggleW = width < 240 ? 42 : 58;
        int textW = width - toggleW - 10;
        text(graphics, displayLabel, x + 9, y + height / 2 - 4, WHITE, textW);
    }

    private void dropRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, String value) {
        String displayLabel = HpI18n.ui(this, label);
        String displayValue = HpI18n.ui(this, value);
        row(graphics, x, y, width, height);
        // The value box takes about 40% of a wide row (92..174 px) or 47% of a narrow one (66..96
        // px), and the label is clipped to what remains on its left.
        int valueW = width < 220 ? clamp(width * 47 / 100, 66, 96) : clamp(width * 40 / 100, 92, 174);
        int valueX = x + width - valueW - 5;
        text(graphics, displayLabel, x + 9, y + height / 2 - 4, WHITE, valueX - x - 12);
        if (height >= 16) {
            graphics.fill(valueX, y + 3, valueX + valueW, y + height - 3, 0x3D101A22);
            graphics.fill(valueX, y + 3, valueX + valueW, y + 4, 0x43647D89);
            graphics.fill(valueX, y + height - 4, valueX + valueW, y + height - 3, 0x2F4BC0FF);
        }
        // The value text leaves about 20 px on its right for the ▼ marker drawn at the box's right
        // end.
        text(graphics, displayValue, valueX + 5, y + height / 2 - 4, WHITE, Math.max(10, valueW - 20));
        text(graphics, "▼", valueX + valueW - 12, y + height / 2 - 4, MUTED, 9);
    }

    private void valueRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, String value) {
        String displayLabel = HpI18n.ui(this, label);
        String displayValue = HpI18n.ui(this, value);
        row(graphics, x, y, width, height);
        int valueW = width < 220 ? clamp(width * 45 / 100, 62, 92) : clamp(width * 39 / 100, 90, 170);
        int valueX = x + width - valueW - 5;
        text(graphics, displayLabel, x + 9, y + height / 2 - 4, MUTED, valueX - x - 12);
        text(graphics, displayValue, valueX, y + height / 2 - 4, WHITE, valueW);
    }

    private void sliderRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, String value) {
        String displayLabel = HpI18n.ui(this, label);
        String displayValue = HpI18n.ui(this, value);
        row(graphics, x, y, width, height);
        int valueW = width < 240 ? 40 : 54;
        int sliderW = width < 210 ? clamp(width * 35 / 100, 42, 72)
                : width < 360 ? clamp(width * 34 / 100, 58, 140)
                : clamp(width * 38 / 100, 80, 190);
        int valueX = x + width - valueW - 6;
        // The label width subtracts the value column, the slider and both 6 px gaps, so it ends
        // where addSlider places the widget.
        text(graphics, displayLabel, x + 9, y + height / 2 - 4, WHITE, valueX - sliderW - 6 - x - 12);
        centered(graphics, displayValue, valueX + valueW / 2, y + height / 2 - 4, WHITE, valueW - 2);
    }

    private void modeAccessButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean highlighted) {}

    private void modeRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, String value) {
        ShaderEngineUi.draw(this, graphics, x, y, width, height, HpI18n.ui(this, label), HpI18n.ui(this, value));
    }

    private void drawModeChip(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label, boolean active) {
        String displayLabel = HpI18n.ui(this, label);
        boolean hovered = hit(x, y, width, height);
        // Fill priority is active, then hovered, then idle.
        int fill = active ? 0x7A143A52 : hovered ? 0x4A132634 : 0x30111920;
        graphics.fill(x + 1, y + 1, x + width + 1, y + height + 1, 0x1D000000);
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.fill(x, y, x + width, y + 1, active ? 0xCC4BC0FF : 0x3E667D89);
        graphics.fill(x, y + height - 1, x + width, y + height, active ? BLUE : 0x3250606A);
        if (active) graphics.fill(x + 2, y + 2, x + 4, y + height - 2, 0xA04BC0FF);
        centered(graphics, displayLabel, x + width / 2, y + height / 2 - 4, active ? WHITE : MUTED, width - 6);
    }

    private void actionRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, String label) {
        String displayLabel = HpI18n.ui(this, label);
        boolean hovered = hit(x, y, width, height);
        buttonBox(graphics, x, y, width, height, hovered);
        int arrowY = y + height / 2;
        graphics.fill(x + 10, arrowY - 1, x + 16, arrowY + 1, hovered ? BLUE : MUTED);
        graphics.fill(x + 14, arrowY - 3, x + 16, arrowY + 3, hovered ? BLUE : MUTED);
        centered(graphics, displayLabel, x + width / 2 + 5, y + height / 2 - 4, WHITE, width - 34);
    }

    private void row(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // Hovered rows get a tinted background and a short left accent; every row gets an inset
        // separator on its bottom pixel line.
        if (hit(x, y, width, height)) {
            graphics.fill(x, y, x + width, y + height, ROW_HOVER);
            graphics.fill(x, y + 3, x + 2, y + height - 3, 0x784BC0FF);
        }
        graphics.fill(x + 8, y + height - 1, x + width - 8, y + height, SEPARATOR);
    }

    private void status(GuiGraphicsExtractor graphics, int x, int y, int width, String name, boolean active) {
        String displayName = HpI18n.ui(this, name);
        graphics.outline(x, y, 16, 16, active ? SUCCESS : MUTED);
        if (active) graphics.fill(x + 4, y + 4, x + 12, y + 12, SUCCESS);
        text(graphics, displayName, x + 24, y + 4, WHITE, width - 88);
        text(graphics, active ? "Detectado" : "Ausente", x + width - 62, y + 4, active ? SUCCESS : MUTED, 62);
    }

    private void resource(GuiGraphicsExtractor graphics, int x, int y, int width, String name, int percent) {
        text(graphics, HpI18n.ui(this, name), x, y + 2, WHITE, 28);
        // The bar is at least 42 px wide. For a 155 px column it is 85 px, and 50% fills 42 px.
        int barX = x + 32, barW = Math.max(42, width - 70);
        graphics.fill(barX, y + 5, barX + barW, y + 11, 0xFF263C4B);
        if (percent >= 0)
            graphics.fill(barX, y + 5, barX + (int) (barW * Math.min(100, percent) / 100.0), y + 11, BLUE);
        text(graphics, percent(percent), barX + barW + 5, y + 2, WHITE, 33);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        // Shader UI handlers see every click first, for any button, before the left-button filter
        // below.
        if (HpV14ShaderUi.handleClick(this, event)) return true;
        if (ShaderEngineUi.handle(this, event)) return true;
        // Everything after this point reacts only to the left button (button 0).
        if (event.button() != 0) return false;
        double mx = event.x();
        double my = event.y();
        // A click anywhere but the FPS value cell commits the typed value first; processing then
        // continues, so that click can still hit other controls.
        if (fpsTyping) {
            RowGrid rows = rows(layout(), Tab.DISPLAY);
            int width = rows.width() < 240 ? 40 : 54;
            int x = rows.x() + rows.width() - width - 6;
            if (tab != Tab.DISPLAY || !inside(mx, my, x, rows.y(4), width, rows.rowHeight())) commitFpsInput();
        }
        // An open dropdown is modal: a click inside it is handled by handleDropdown, and any other
        // click only closes it and is consumed.
        if (dropdownTarget != null) {
            if (handleDropdown(mx, my)) return true;
            closeDropdown();
            return true;
        }
        // Widgets (toggles and sliders) take the click before the row-level handlers below.
        if (super.mouseClicked(event, focused)) return true;
        Layout l = layout();
        // These header values repeat drawHeader's arithmetic; if either side changes, clicks and
        // drawn buttons drift apart.
        int buttonSize = clamp(l.headerH - 16, 18, 22);
        int buttonY = l.margin + Math.max(2, (l.headerH - buttonSize) / 2);
        int close = width - l.margin - buttonSize;
        int back = close - buttonSize - 4;
        int modeW = l.compactHeader ? 50 : 0;
        int modeGap = l.compactHeader ? 4 : 0;
        int modeX = l.compactHeader ? back - modeW - modeGap : back;
        // When HpRemovedModes.never reports a hit on the compact mode area, a preset menu with
        // indices 0..4 opens anchored there.
        if (l.compactHeader && HpRemovedModes.never(mx, my, modeX, buttonY, modeW, buttonSize)) {
            openDropdown(modeX, buttonY, modeW, buttonSize, "hpPreset", new String[]{"0","1","2","3","4"}, new String[]{"Ultra","Alto","Médio","Baixo","Batata"});
            return true;
        }
        // The close and back buttons both run onClose, which commits the pending state and returns
        // to the parent screen.
        if (inside(mx, my, close, buttonY, buttonSize, buttonSize)) {
            onClose();
            return true;
        }
        if (inside(mx, my, back, buttonY, buttonSize, buttonSize)) {
            onClose();
            return true;
        }

        // With blocking mods present only the close and back buttons respond.
        if (CompatibilityBridge.hasBlockingMods()) return false;
        if (!l.compactHeader) {
            String[] presets = {"Ultra", "Alto", "Médio", "Baixo", "Batata"};
            int logoH = clamp(l.headerH - 10, 24, 42);
            int logoW = clamp((int) Math.round(logoH * 1.28), 34, 54);
            int titleX = l.margin + logoW + 14;
            int modeBtnX = titleX + 150, modeBtnW = 66;
            if (HpRemovedModes.never(mx, my, modeBtnX, buttonY, modeBtnW, buttonSize)) {
                openDropdown(modeBtnX, buttonY, modeBtnW, buttonSize, "hpPreset", new String[]{"0", "1", "2", "3", "4"}, new String[]{"Ultra", "Alto", "Médio", "Baixo", "Batata"});
                return true;
            }
            int presetAreaX = modeBtnX + modeBtnW + 6;
            // Preset chip hit areas: chip i starts at presetAreaX + i × (chipW + 4), matching the
            // loop in drawHeader.
            int presetAreaW = Math.max(0, back - 10 - presetAreaX);
            int chipW = (presetAreaW - 16) / 5;
            if (chipW >= 44) {
                for (int i = 0; i < presets.length; i++) {
                    int px = presetAreaX + i * (chipW + 4);
                    if (inside(mx, my, px, buttonY, chipW, buttonSize)) {
                        // The preset writes into the pending state, and the rebuild makes the
                        // sliders and toggles pick up its values.
                        state.setPreset(i);
                        rebuildWidgets();
                        toast("Preset " + presets[i] + " selecionado. Será salvo ao sair.");
                        return true;
                    }
                }
            }
        }

        // The sidebar is only clickable when content is shown; on too-small windows clicks stop
        // here.
        if (!l.tooSmall && handleSidebar(mx, my, l)) return true;
        if (l.tooSmall) return false;

        RowGrid rows = rows(l, tab);
        int x = rows.x(), width = rows.width(), height = rows.rowHeight();
        switch (tab) {
            case DISPLAY -> {
                // Clicking anywhere on the fullscreen row switches the window right away; state
                // and widgets change only if the switch succeeds.
                if (rows.contains(0, mx, my)) {
                    boolean next = !state.fullscreen;
                    if (OptionBridge.applyFullscreenNow(next)) {
                        state.fullscreen = OptionBridge.windowFullscreen(next);
                        state.markDirty();
                        rebuildWidgets();
                        toast(state.fullscreen ? "Tela cheia ativada." : "Tela cheia desativada.");
                    } else toast("Não foi possível alternar a tela cheia.");
                    return true;
                }
                // Only acts when the option exists; otherwise the click falls through and the
                // method returns false.
                if (rows.contains(1, mx, my) && OptionBridge.available("exclusiveFullscreen")) {
                    state.exclusiveFullscreen = !state.exclusiveFullscreen;
                    state.markDirty();
                    rebuildWidgets();
                    return true;
                }
                if (rows.contains(2, mx, my)) {
                    toast("A resolução acompanha a janela atual.");
                    return true;
                }
                if (rows.contains(3, mx, my)) {
                    state.vsync = !state.vsync;
                    state.markProfileDirty();
                    rebuildWidgets();
                    return true;
                }

                // Only the numeric value cell of the FPS row starts typing; the rest of the row
                // consumes the click without effect.
                if (rows.contains(4, mx, my)) {
                    int fpsW = width < 240 ? 40 : 54;
                    int fpsX = x + width - fpsW - 6;
                    if (inside(mx, my, fpsX, rows.y(4), fpsW, height)) {
                        fpsTyping = true;
                        // The editor opens on 350 when the cap is unlimited. Typed values are
                        // clamped to 30..350, so committing that text unchanged stores 350.
                        fpsInput = state.fps >= HpFpsCap.UNLIMITED ? "350" : String.valueOf(state.fps);
                        toast("Digite um valor de 30 a 350 e pressione Enter.");
                    }
                    return true;
                }
            }
            case QUALITY -> {
                if (rows.contains(0, mx, my)) {
                    openEnum(x, rows.y(0), width, height, "graphicsPreset");
                    return true;
                }
                if (rows.contains(2, mx, my)) {
                    openEnum(x, rows.y(2), width, height, "cloudStatus");
                    return true;
                }
                if (rows.contains(3, mx, my)) {
                    openEnum(x, rows.y(3), width, height, "particles");
                    return true;
                }
            }
            case PERFORMANCE -> {
                // Row 5's safe-defaults button is checked after the chunk-priority row; both are
                // hit-tested on the same grid.
                if (OptionBridge.available("prioritizeChunkUpdates") && rows.contains(3, mx, my)) {
                    openEnum(x, rows.y(3), width, height, "prioritizeChunkUpdates");
                    return true;
                }
                // Repeats drawPerformance's button width so the click area matches the drawn
                // button.
                int actionW = Math.min(150, Math.max(96, width / 3));
                if (inside(mx, my, x + (width - actionW) / 2, rows.y(5), actionW, height)) {
                    state.safeDefaults();
                    rebuildWidgets();
                    toast("Padrões seguros selecionados. Serão salvos ao sair.");
                    return true;
                }
            }
            case SHADERS -> {
                boolean shaderControlAvailable = ShaderBridge.shaderControlAvailable();
                boolean vitrailAvailable = ShaderBridge.isVitrailPresent();
                // The first shader row toggles shaders only when shader control is reported as
                // available; otherwise it only shows a toast.
                if (rows.contains(0, mx, my)) {
                    if (shaderControlAvailable) {
                        boolean ok = ShaderBridge.setShadersEnabled(!ShaderBridge.shadersEnabled());
                        toast(ok ? "Estado dos shaders atualizado." : ShaderBridge.lastErrorMessage());
                        rebuildWidgets();
                    } else if (vitrailAvailable) {
                        toast("Compatibilidade de shaders disponível.");
                    } else {
                        toast("Shaders indisponíveis.");
                    }
                    return true;
                }
                // An empty pack list shows a toast and opens no menu.
                if (rows.contains(1, mx, my)) {
                    String[] values = ShaderBridge.packs(false);
                    String[] labels = ShaderBridge.packLabels(false);
                    if (values.length == 0) {
                        toast("Nenhum shaderpack válido encontrado.");
                        return true;
                    }
                    openDropdown(x, rows.y(1), width, height, "shaderpack", values, labels);
                    return true;
                }
                if (rows.contains(2, mx, my)) {
                    HpShaderSettingsRouter.open(this, state.backend);
                    return true;
                }
                // Row 4 holds two half-width buttons: OpenGL on the left, Vulkan on the right.
                // Clicks elsewhere in the row are consumed without effect.
                if (rows.contains(4, mx, my)) {
                    // For a 300 px row: w = clamp(132, 118, 190) = 132, bx = x + 163, halfW = 64,
                    // so Vulkan starts 68 px right of bx.
                    int w = width < 240 ? clamp(width * 54 / 100, 96, 132) : clamp(width * 44 / 100, 118, 190);
                    int bx = x + width - w - 5;
                    int buttonGap = 4, halfW = (w - buttonGap) / 2;
                    int buttonH = Math.max(14, height - 6);
                    int rowButtonY = rows.y(4) + (height - buttonH) / 2;
                    if (inside(mx, my, bx, rowButtonY, halfW, buttonH)) {
                        // findBackend returns null when no backend name matches, and then the
                        // click changes nothing.
                        String gl = findBackend("OPENGL");
                        if (gl != null) {
                            state.backend = gl;
                            state.markDirty();
                            rebuildWidgets();
                            toast("Modo OpenGL selecionado. Reinicie o jogo para aplicar.");
                        }
                        return true;
                    }
                    if (inside(mx, my, bx + halfW + buttonGap, rowButtonY, halfW, buttonH)) {
                        String vulkan = findBackend("VULKAN");
                        if (vulkan != null) {
                            state.backend = vulkan;
                            state.markDirty();
                            rebuildWidgets();
                            toast("Modo Vulkan selecionado. Reinicie o jogo para aplicar.");
                        }
                        return true;
                    }
                    return true;
                }
                if (rows.contains(5, mx, my)) {
                    // The toast count uses the singular wording only for exactly one pack.
                    int count = ShaderBridge.refreshPackList();
                    toast("Lista atualizada: " + count + (count == 1 ? " pack válido." : " packs válidos."));
                    return true;
                }
                if (rows.contains(6, mx, my)) {
                    toast(ShaderBridge.openFolder());
                    return true;
                }
            }
            case DETAILS -> {
                if (OptionBridge.available("textureFiltering") && rows.contains(2, mx, my)) {
                    openEnum(x, rows.y(2), width, height, "textureFiltering");
                    return true;
                }
            }
            case SYSTEM -> {
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (fpsTyping) {
            switch (event.key()) {
                // The first two codes commit, 256 cancels and discards the input, 259 removes the
                // last digit and 261 clears the field.
                case 257, 335 -> commitFpsInput();
                case 256 -> {
                    fpsTyping = false;
                    fpsInput = "";
                    toast("Edição de FPS cancelada.");
                }
                case 259 -> {
                    if (!fpsInput.isEmpty()) fpsInput = fpsInput.substring(0, fpsInput.length() - 1);
                }
                case 261 -> fpsInput = "";
            }
            // Every key is consumed while typing, including keys not handled above, so they never
            // reach the screen's default key handling.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (fpsTyping) {
            int codepoint = event.codepoint();
            // Only ASCII digits are accepted, at most four, so the text always parses as an int.
            if (codepoint >= '0' && codepoint <= '9' && fpsInput.length() < 4) fpsInput += (char) codepoint;
            return true;
        }
        return super.charTyped(event);
    }

    private void commitFpsInput() {
        if (!fpsTyping) return;
        try {
            // Blank input commits as 30, and larger values are clamped, so "9999" becomes 350.
            int value = clamp(Integer.parseInt(fpsInput.isBlank() ? "30" : fpsInput), 30, 350);
            state.fps = value;
            state.markProfileDirty();
            toast("FPS máximo definido em " + value + ".");
            rebuildWidgets();
        } catch (Throwable ignored) {
            toast("Valor inválido. Use um número entre 30 e 350.");
        } finally {
            fpsTyping = false;
            fpsInput = "";
        }
    }

    private static double fpsRatio(int value) {
        // Values at or above HpFpsCap.UNLIMITED keep that value, and the rest are clamped to
        // 30..350. The divisor 321 leaves one step past 350 at the top of the slider.
        int normalized = value >= HpFpsCap.UNLIMITED ? HpFpsCap.UNLIMITED : clamp(value, 30, 350);
        return (normalized - 30) / 321.0;
    }

    private static int fpsFromRatio(double ratio) {
        // A ratio of 0.5 gives 30 + round(160.5) = 191. A ratio of 1.0 gives 351, which becomes
        // UNLIMITED when that constant is at most 351 and is clamped to 350 otherwise.
        int value = 30 + (int) Math.round(Math.max(0, Math.min(1, ratio)) * 321.0);
        return value >= HpFpsCap.UNLIMITED ? HpFpsCap.UNLIMITED : clamp(value, 30, 350);
    }

    private static String fpsLabel(int value) {
        return value >= HpFpsCap.UNLIMITED ? "Ilimitado" : value + " FPS";
    }

    private boolean handleSidebar(double mx, double my, Layout l) {
        Tab[] tabs = Tab.values();
        int pad = sidebarPad(l);
        int gap = sidebarGap(l);
        int h = sidebarNavHeight(l);
        int startY = sidebarStartY(l, h, gap);
        for (int i = 0; i < tabs.length; i++) {
            // Hit rectangles use the same pad, height, gap and start y as drawSidebar, and the
            // loop index follows Tab declaration order.
            if (inside(mx, my, l.sideX + pad, startY + i * (h + gap), l.sideW - pad * 2, h)) {
                // Clicking the current tab consumes the click without rebuilding.
                if (tab != tabs[i]) {
                    tab = tabs[i];
                    rebuildWidgets();
                }
                return true;
            }
        }
        return false;
    }

    private void openEnum(int x, int y, int width, int height, String target) {
        // Labels come from enumLabel so menu entries match the values drawn in the rows.
        String[] values = OptionBridge.enumNames(target);
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) labels[i] = enumLabel(target, values[i]);
        // An option with no enum names shows a toast instead of opening an empty menu.
        if (values.length == 0) {
            toast("Nenhuma opção disponível.");
            return;
        }
        openDropdown(x, y, width, height, target, values, labels);
    }

    private void openDropdown(int x, int y, int width, int height, String target, String[] values, String[] labels) {
        // Preset menus are first passed through HpShaderModeSupport.filterDropdown, which can drop
        // entries from both arrays.
        if ("hpPreset".equals(target)) {
            String[][] filtered = HpShaderModeSupport.filterDropdown(values, labels);
            values = filtered[0];
            labels = filtered[1];
        }
        // Null, empty or mismatched arrays leave any current menu untouched and open nothing.
        if (values == null || labels == null || values.length == 0 || values.length != labels.length) return;

        dropdownTarget = target;
        // Copies are kept so later changes to the caller's arrays do not alter the open menu.
        dropdownAllValues = values.clone();
        dropdownAllLabels = labels.clone();
        dropdownPage = 0;
        dropdownAnchorX = x;
        dropdownAnchorY = y;
        dropdownAnchorW = width;
        dropdownAnchorH = height;
        rebuildDropdownPage();
    }

    private void rebuildDropdownPage() {
        if (dropdownTarget == null || dropdownAllValues.length == 0) return;

        int rowH = dropdownRowHeight();
        int pageSize = dropdownPageSize(rowH);
        // Ceiling division: 20 values with 8 per page give 3 pages, and zero values still give 1.
        int pageCount = Math.max(1, (dropdownAllValues.length + pageSize - 1) / pageSize);
        // Clamps the page after a change, so paging can never step past the first or last page.
        dropdownPage = Math.max(0, Math.min(dropdownPage, pageCount - 1));
        int start = dropdownPage * pageSize;
        int end = Math.min(dropdownAllValues.length, start + pageSize);
        int modelCount = end - start;
        // Page 0 gets only "next", middle pages get both controls, and the last page gets only
        // "previous". Page 1 of 20 values has 8 options plus 2 controls.
        int controls = (dropdownPage > 0 ? 1 : 0) + (dropdownPage + 1 < pageCount ? 1 : 0);

        dropdownValues = new String[modelCount + controls];
        dropdownLabels = new String[modelCount + controls];
        int out = 0;
        for (int i = start; i < end; i++) {
            dropdownValues[out] = dropdownAllValues[i];
            dropdownLabels[out] = dropdownAllLabels[i];
            out++;
        }
        if (dropdownPage > 0) {
            dropdownValues[out] = PREVIOUS_PAGE;
            dropdownLabels[out] = "‹ Anterior";
            out++;
        }
        if (dropdownPage + 1 < pageCount) {
            dropdownValues[out] = NEXT_PAGE;
            dropdownLabels[out] = "Próxima ›";
        }

        // Two columns are used only when the screen is at least 420 px wide and the page has more
        // than five cells. With ten cells this gives five rows.
        dropdownCols = width >= 420 && dropdownValues.length > 5 ? 2 : 1;
        dropdownRows = (dropdownValues.length + dropdownCols - 1) / dropdownCols;

        int maxWidth = Math.max(70, width - 12);
        // A single column is 42% of the anchor width (82..180 px). Two columns double it plus a 4
        // px gutter, at least 170 px, and never wider than the screen minus 12.
        int preferred = Math.min(maxWidth, clamp(dropdownAnchorW * 42 / 100, 82, 180));
        dropdownW = dropdownCols == 1 ? preferred : Math.min(maxWidth, Math.max(170, preferred * 2 + 4));
        // The menu aligns with the anchor's right edge minus 5 px, then is kept 6 px inside both
        // screen edges.
        dropdownX = Math.max(6, Math.min(width - dropdownW - 6, dropdownAnchorX + dropdownAnchorW - dropdownW - 5));

        int menuH = dropdownRows * rowH;
        int below = dropdownAnchorY + dropdownAnchorH + 2;
        // The menu opens below the anchor if it fits above the bottom 5 px; otherwise it opens
        // above, never higher than y 5.
        dropdownY = (below + menuH <= height - 5) ? below : Math.max(5, dropdownAnchorY - menuH - 2);
    }

    private void drawDropdown(GuiGraphicsExtractor graphics) {
        if (dropdownTarget == null) return;
        int rowH = dropdownRowHeight();
        int cellW = dropdownW / dropdownCols;
        for (int i = 0; i < dropdownValues.length; i++) {
            // Cells fill column by column, so index i sits at column i / rows and row i % rows;
            // handleDropdown reverses this.
            int col = i / dropdownRows;
            int rowIndex = i % dropdownRows;
            int x = dropdownX + col * cellW;
            int y = dropdownY + rowIndex * rowH;
            buttonBox(graphics, x, y, cellW, rowH, hit(x, y, cellW, rowH));
            text(graphics, dropdownLabels[i], x + 5, y + Math.max(3, rowH / 2 - 4), WHITE, cellW - 10);
        }
    }

    private boolean handleDropdown(double mx, double my) {
        int rowH = dropdownRowHeight();
        // A click outside the menu returns false; mouseClicked then closes the menu.
        if (dropdownTarget == null || !inside(mx, my, dropdownX, dropdownY, dropdownW, dropdownRows * rowH))
            return false;

        int cellW = dropdownW / dropdownCols;
        int col = Math.min(dropdownCols - 1, Math.max(0, (int) ((mx - dropdownX) / cellW)));
        int row = Math.min(dropdownRows - 1, Math.max(0, (int) ((my - dropdownY) / rowH)));
        // Column-major index, matching drawDropdown. The row and column are clamped first so edge
        // pixels stay inside the grid.
        int index = col * dropdownRows + row;
        if (index < 0 || index >= dropdownValues.length) return true;
        String value = dropdownValues[index];

        // Paging entries only change the page; the menu stays open at its anchor.
        if (PREVIOUS_PAGE.equals(value)) {
            dropdownPage--;
            rebuildDropdownPage();
            return true;
        }
        if (NEXT_PAGE.equals(value)) {
            dropdownPage++;
            rebuildDropdownPage();
            return true;
        }

        // The target is saved before closeDropdown clears it, so the branch below still knows
        // which option was picked.
        String target = dropdownTarget;
        closeDropdown();

        if ("fps".equals(target)) {
            state.fps = Integer.parseInt(value);
            state.markProfileDirty();
            rebuildWidgets();
        } else if ("hpPreset".equals(target)) {
            // Preset values are index strings. The toast name is clamped to 0..4 so an
            // out-of-range index cannot break the name lookup.
            int presetIndex = Integer.parseInt(value);
            state.setPreset(presetIndex);
            rebuildWidgets();
            toast("Modo " + new String[]{"Ultra", "Alto", "Médio", "Baixo", "Batata"}[Math.max(0, Math.min(4, presetIndex))] + " selecionado. Será salvo ao sair.");
        } else if ("shaderpack".equals(target)) {
            // Choosing a pack may return a different backend; the state is only marked dirty when
            // that backend differs, ignoring case.
            ShaderBridge.SelectionResult result = ShaderBridge.selectPack(value, state.backend);
            if (result.targetBackend != null && !result.targetBackend.equalsIgnoreCase(state.backend)) {
                state.backend = result.targetBackend;
                state.markDirty();
            }
            rebuildWidgets();
            toast(result.message);
        } else {
            if ("graphicsPreset".equals(target)) {
                state.graphicsPreset = value;
                // basePresetPending records that the base graphics preset was changed in this
                // session.
                state.basePresetPending = true;
                state.markProfileDirty();
            }
            else if ("cloudStatus".equals(target)) {
                state.clouds = value;
                state.markProfileDirty();
            }
            else if ("particles".equals(target)) {
                state.particles = value;
                state.markProfileDirty();
            }
            else if ("prioritizeChunkUpdates".equals(target)) {
                state.chunkUpdatePriority = value;
                state.markProfileDirty();
            }
            else if ("textureFiltering".equals(target)) {
                state.textureFiltering = value;
                state.markProfileDirty();
            }
            else if ("preferredGraphicsBackend".equals(target)) {
                state.backend = value;
                state.markDirty();
                toast("API gráfica selecionada. Reinicie o jogo para aplicar.");
            }
        }
        return true;
    }

    /**
     * Example: at a height of 250 the rows are 19 px; at 219 they are 16 px.
     */
    private int dropdownRowHeight() {
        // Shorter rows on short windows.
        return height < 220 ? 16 : height < 300 ? 19 : DROPDOWN_ROW_HEIGHT;
    }

    private int dropdownPageSize(int rowHeight) {
        // Leave a small margin above and below the menu.
        int fitting = Math.max(3, (height - 24) / Math.max(1, rowHeight));
        // For a height of 480 with 22 px rows, 20 rows fit, so a page holds min(8, 19) = 8
        // entries. At a height of 100 with 16 px rows only 4 fit, giving the 3-entry minimum.
        return Math.max(3, Math.min(DROPDOWN_PAGE_SIZE, fitting - 1));
    }

    private void closeDropdown() {
        // Resetting to empty arrays, not null, lets the draw and click code run without null
        // checks.
        dropdownTarget = null;
        dropdownAllValues = new String[0];
        dropdownAllLabels = new String[0];
        dropdownValues = new String[0];
        dropdownLabels = new String[0];
        dropdownPage = 0;
    }

    private String enumLabel(String target, String value) {
        if (value == null) return "—";
        // Matching is by substring on the upper-cased name, and the first match in each block
        // wins, so check order matters when one key contains another.
        String upper = value.toUpperCase();
        if ("graphicsPreset".equals(target)) {
            if (upper.contains("FAST")) return "Rápida";
            if (upper.contains("FANCY")) return "Detalhada";
            if (upper.contains("FABULOUS")) return "Máxima";
        }
        if ("cloudStatus".equals(target)) {
            if (upper.contains("OFF")) return "Desligadas";
            if (upper.contains("FAST")) return "Rápidas";
            if (upper.contains("FANCY")) return "Detalhadas";
        }
        if ("particles".equals(target)) {
            if (upper.contains("ALL")) return "Todas";
            if (upper.contains("DECREASED")) return "Reduzidas";
            if (upper.contains("MINIMAL")) return "Mínimas";
        }
        if ("prioritizeChunkUpdates".equals(target)) {
            if (upper.contains("NONE")) return "Sem prioridade";
            if (upper.contains("PLAYER")) return "Afetados pelo jogador";
            if (upper.contains("NEAR")) return "Próximos primeiro";
        }
        if ("textureFiltering".equals(target)) {
            if (upper.contains("NEAREST")) return "Nítido";
            if (upper.contains("LINEAR")) return "Suave";
            if (upper.contains("ANISOTROP")) return "Anisotrópico";
            if (upper.contains("RGSS")) return "RGSS";
        }
        if ("preferredGraphicsBackend".equals(target)) {
            if (upper.equals("DEFAULT")) return "Padrão";
            if (upper.contains("VULKAN")) return "Vulkan";
            if (upper.contains("OPENGL") || upper.contains("OPEN_GL")) return "OpenGL";
        }
        // Fallback for unrecognised names: "SOME_VALUE" becomes "Some value", and an empty name
        // becomes "—".
        String label = value.toLowerCase().replace('_', ' ');
        return label.isEmpty() ? "—" : Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }

    private static String anisotropyLabel(int value) {
        // Out-of-range indices are clamped first, so negative values show "Desligada" and anything
        // above 3 shows "8x".
        return switch (Math.max(0, Math.min(3, value))) {
            case 0 -> "Desligada";
            case 1 -> "2x";
            case 2 -> "4x";
            default -> "8x";
        };
    }

    @Override
    public void onClose() {
        // The commit runs before the parent screen is set, so the parent sees the committed
        // values.
        commitOnce();
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public void removed() {
        // removed also commits, covering closes that do not go through onClose.
        commitOnce();
        super.removed();
    }

    /**
     * onClose and removed can both run for one close. The flag keeps state.commit to a single call
     * per close; init clears it, so a screen shown again (as when the shader settings screen hands
     * it back) commits again on its next close.
     */
    private void commitOnce() {
        if (committed) return;
        committed = true;
        state.commit();
    }

    private void toast(String message) {
        // The message goes through HpI18n.ui and then HpShaderModeSupport.rewriteToast; a null
        // result becomes an empty, hidden toast.
        String translated = HpI18n.ui(this, message);
        translated = HpShaderModeSupport.rewriteToast(translated);
        toast = translated == null ? "" : translated;
        // Each toast stays visible for 4.8 seconds from its latest call; a newer toast replaces an
        // older one.
        toastUntil = System.currentTimeMillis() + 4800L;
    }

    private void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // A 2 px offset shadow is drawn first, then the body, a light top edge and a darker bottom
        // edge.
        graphics.fill(x + 2, y + 3, x + width + 2, y + height + 3, 0x22000000);
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x, y, x + width, y + 1, 0x3F6C8290);
        graphics.fill(x, y + 1, x + width, y + 2, 0x18243440);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x24354853);
    }

    private void buttonBox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean hovered) {
        // Hover brightens the fill and both edges and adds a left accent when the box is wider
        // than 12 px.
        graphics.fill(x + 1, y + 2, x + width + 1, y + height + 2, 0x22000000);
        graphics.fill(x, y, x + width, y + height, hovered ? 0x7E163B52 : 0x4E0E1820);
        graphics.fill(x, y, x + width, y + 1, hovered ? 0xD24BC0FF : 0x46697E88);
        graphics.fill(x, y + height - 1, x + width, y + height, hovered ? BLUE : 0x32475965);
        if (hovered && width > 12)
            graphics.fill(x + 1, y + 1, x + 3, y + height - 1, 0x984BC0FF);
    }

    private boolean backendMatches(String actual, String expected) {
        if (actual == null || expected == null) return false;
        // Underscores are stripped on both sides before a substring test, so "OPEN_GL" matches
        // "OPENGL".
        String value = actual.toUpperCase().replace("_", "");
        String target = expected.toUpperCase().replace("_", "");
        return value.contains(target);
    }

    private String findBackend(String expected) {
        // Returns the first backend enum name that matches, or null when none does.
        for (String value : OptionBridge.enumNames("preferredGraphicsBackend")) {
            if (backendMatches(value, expected)) return value;
        }
        return null;
    }

    private void drawBack(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // A horizontal bar with a short vertical stroke at its left end, drawn around the button
        // centre.
        int cx = x + width / 2, cy = y + height / 2;
        graphics.fill(cx - 6, cy - 1, cx + 5, cy + 1, WHITE);
        graphics.fill(cx - 6, cy - 1, cx - 3, cy + 2, WHITE);
        graphics.fill(cx - 5, cy - 4, cx - 3, cy + 4, WHITE);
    }

    private void drawX(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        int cx = x + width / 2, cy = y + height / 2;
        // Two diagonals of nine 2×2 squares each, from −4 to +4 around the centre.
        for (int i = -4; i <= 4; i++) {
            graphics.fill(cx + i, cy + i, cx + i + 2, cy + i + 2, WHITE);
            graphics.fill(cx + i, cy - i, cx + i + 2, cy - i + 2, WHITE);
        }
    }

    private void drawHp(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF1E6FC7);
        graphics.fill(x, y, x + width, y + height, 0xFF3991FC);
        // Stroke and letter widths scale with the logo size: a blocky H in the left 40% and a P
        // after a gap of about a ninth of the width.
        int stroke = Math.max(2, height / 8);
        int leftW = Math.max(stroke + 4, width * 40 / 100);
        int gap = Math.max(3, width / 9);
        int rightX = x + leftW + gap;
        int rightW = Math.max(stroke + 6, width - leftW - gap);
        int leftLinkX = x + leftW - stroke;
        graphics.fill(x, y, x + stroke, y + height, WHITE);
        graphics.fill(leftLinkX, y, leftLinkX + stroke, y + height, WHITE);
        graphics.fill(x, y + height / 2 - 1, leftLinkX + stroke, y + height / 2 + 2, WHITE);
        graphics.fill(rightX, y, rightX + stroke, y + height, WHITE);
        graphics.fill(rightX, y, rightX + rightW, y + stroke, WHITE);
        graphics.fill(rightX + rightW - stroke, y, rightX + rightW, y + height / 2, WHITE);
        graphics.fill(rightX, y + height / 2 - stroke, rightX + rightW, y + height / 2, WHITE);
    }

    private void text(GuiGraphicsExtractor graphics, String value, int x, int y, int color, int width) {
        String translated = HpI18n.ui(this, value);
        HpTextWrap.draw(toast, graphics, font, translated, x, y, color, width);
    }

    private void centered(GuiGraphicsExtractor graphics, String value, int centerX, int y, int color, int maxWidth) {
        String translated = HpI18n.ui(this, value);
        // The text is fitted to maxWidth before centring, so long labels are shortened rather than
        // overflowing their box.
        graphics.centeredText(font, TextFit.fit(font, translated, maxWidth), centerX, y, color);
    }

    private boolean hit(int x, int y, int width, int height) {
        // Uses the position stored during the last render, not the current cursor.
        return inside(mouseX, mouseY, x, y, width, height);
    }

    private static boolean inside(double mx, double my, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges are outside, so adjacent cells never both
        // claim a border pixel.
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int roundRange(double ratio, int minimum, int maximum) {
        // The ratio is clamped to 0..1, then scaled and rounded. A ratio of 0.5 over 2..32 gives 2
        // + 15 = 17.
        return minimum + (int) Math.round(Math.max(0, Math.min(1, ratio)) * (maximum - minimum));
    }

    private static String percent(int value) {
        // Negative inputs mean no value and are shown as "—".
        return value < 0 ? "—" : value + "%";
    }

    private static String percentRatio(double value) {
        // The 0..1 scale is clamped and rounded, so 0.456 shows "46%".
        return (int) Math.round(Math.max(0, Math.min(1, value)) * 100) + "%";
    }

    private void drawShaders(GuiGraphicsExtractor graphics, Layout l) {
        // The shader tab is drawn entirely by HpV14ShaderUi, with the same Layout the other tabs
        // use.
        HpV14ShaderUi.draw(this, graphics, l);
    }

    /**
     * One frame's computed geometry. It is rebuilt by layout() on every draw and click, so it
     * always matches the current window size.
     */
    private record Layout(int margin, int headerH, int contentY, int contentH, int sideX, int sideW, int mainX, int mainW, int rightX,
                          int rightW, int gap, boolean showRight, boolean compactHeader, boolean tooSmall) {
    }

    /**
     * Declaration order sets the sidebar order and the indices handleSidebar uses;
     * sidebarNavHeight and sidebarStartY assume exactly six constants.
     */
    private enum Tab {
        DISPLAY("Tela", "T"),
        QUALITY("Qualidade", "Q"),
        PERFORMANCE("Desempenho", "D"),
        SHADERS("Sombreadores", "S"),
        DETAILS("Detalhes", "+"),
        SYSTEM("Sistema", "I");

        /**
         * The full label is used on wide sidebars, and the one-character compactLabel below 64 px.
         */
        final String label;
        final String compactLabel;

        Tab(String label, String compactLabel) {
            this.label = label;
            this.compactLabel = compactLabel;
        }
    }
}
