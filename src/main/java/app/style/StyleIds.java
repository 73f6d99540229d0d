/*
 * Holds one integer constant, textAppearanceStyle, for other code to read.
 */
package app.style;

public final class StyleIds {
    public static final int textAppearanceStyle = 2131951707;
}
