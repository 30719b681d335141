/*
 * Holds one mutable pair of a character and a string, the entry type that CharactersList stores
 * and searches by its character.
 */
package lanrenix.timbre;

public class Code {

    public char get_character() {
        return _character;
    }

    public void set_character(char _character) {
        this._character = _character;
    }

    public String get_value() {
        return _value;
    }

    public void set_value(String _value) {
        this._value = _value;
    }

    private char _character;
    private String _value;

    public Code(char character, String value) {
        _character = character;
        _value = value;
    }
}
