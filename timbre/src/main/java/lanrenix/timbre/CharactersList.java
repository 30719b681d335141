/*
 * Stores character-to-string pairs in insertion order and finds them by linear scan, so put never
 * replaces an earlier pair for the same character and each lookup takes the first match.
 */
package lanrenix.timbre;

import java.util.ArrayList;

public class CharactersList {

    public void put(char key, String value) {
        Code codeItem = new Code(key, value);
        _CharactersList.add(codeItem);
    }

    public boolean containsKey(char key) {
        for (int i = 0; i < _CharactersList.size(); i++) {
            if (_CharactersList.get(i).get_character() == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first pair added for key, or an empty string when none matches, so
     * a missing key looks the same as one stored with an empty value.
     */
    public String get(char key) {
        for (int i = 0; i < _CharactersList.size(); i++) {
            if (_CharactersList.get(i).get_character() == key) {
                return _CharactersList.get(i).get_value();
            }
        }
        return "";
    }
    
    private ArrayList<Code> _CharactersList = new ArrayList<Code>();
}
