package it.valsavik.ambrogiocore.library.robot.setup.elements;

/**
 * Input element: a group of fields edited in place. Its children are listed as a menu's are, and
 * the value (type 4) and pin (type 8) children get their inline editors, ValueElement and
 * PinElement, in their rows.
 */
public class InputElement extends MenuElement {
}
