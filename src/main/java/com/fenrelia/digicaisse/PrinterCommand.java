/*
 * Describes one step of a ticket print: text content with alignment, width and height multipliers,
 * and underline and bold flags, plus an optional logo id, a paper cut and a drawer opening. Every
 * value is final and set through the nested Builder. Its defaults give plain text at 1×1 size,
 * with no image, cut or drawer.
 */
package com.fenrelia.digicaisse;

public class PrinterCommand {

    /**
     * Id image for no image to print
     */
    public static final int NO_IMAGE = 0;

    /**
     * Text align
     */
    public final int alignment;

    /**
     * Id logo image
     */
    public final int idImage;

    /**
     * Text width and height multiplication
     */
    public final int textWidth, textHeight;

    /**
     * Underline flag
     */
    public final int underline;

    /**
     * Bold flag
     */
    public final int bold;

    /**
     * Specify to cut paper after print
     */
    public final boolean cut;

    /**
     * Open cash drawer command
     */
    public final boolean openDrawer;

    /**
     * String content data to print
     */
    public final String content;

    /**
     * Private, so Builder.build is the only way to create one. Values are copied out of the
     * builder, so later builder calls do not change a command already built.
     */
    private PrinterCommand(Builder builder) {
        alignment = builder.alignment;
        idImage = builder.idImage;
        textWidth = builder.textWidth;
        textHeight = builder.textHeight;
        underline = builder.underline;
        bold = builder.bold;
        cut = builder.cut;
        openDrawer = builder.openDrawer;
        content = builder.content;
    }

    /**
     * Each setter changes this builder and returns it, so calls can be chained. Each build call
     * gives a new command holding the values current at that moment.
     */
    public static class Builder {
        private final String content;
        private int alignment = 0;
        /**
         * Public, unlike the other fields, so it can be assigned directly as well as through
         * image.
         */
        public int idImage = NO_IMAGE;
        private int textWidth = 1, textHeight = 1;
        private int underline = 0;
        private int bold = 0;
        private boolean cut = false;
        private boolean openDrawer = false;

        /**
         * The content is fixed here. The no-argument constructor uses an empty string.
         */
        public Builder(String content) {
            this.content = content;
        }

        public Builder() {
            this("");
        }

        public Builder align(int alignment) {
            this.alignment = alignment;
            return this;
        }

        public Builder image(int idImage) {
            this.idImage = idImage;
            return this;
        }

        /**
         * Values are stored unchecked. The defaults of 1 and 1 mean normal size.
         */
        public Builder size(int textWidth, int textHeight) {
            this.textWidth = textWidth;
            this.textHeight = textHeight;
            return this;
        }

        /**
         * Turns the booleans into 1/0 flags and sets both on every call, e.g. style(true, false)
         * gives underline 1 and bold 0.
         */
        public Builder style(boolean underline, boolean bold) {
            this.underline = (underline) ? 1 : 0;
            this.bold = (bold) ? 1 : 0;
            return this;
        }

        /**
         * Once set, the cut flag cannot be cleared on this builder.
         */
        public Builder cut() {
            this.cut = true;
            return this;
        }

        public Builder openDrawer(boolean openDrawer) {
            this.openDrawer = openDrawer;
            return this;
        }

        public PrinterCommand build() {
            return new PrinterCommand(this);
        }
    }
}
