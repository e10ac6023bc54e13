/*
 * Three constants naming a scroll direction, or none.
 */
package die.diewithme;

enum Scroll {
    UP, DOWN, NONE
}
