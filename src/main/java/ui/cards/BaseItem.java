package ui.cards;

/**
 * Base class for one item in the list.
 */
abstract public class BaseItem {
}
