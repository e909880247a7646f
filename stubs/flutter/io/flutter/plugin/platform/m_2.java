// Stand-in for a Flutter class of io.flutter.plugin.platform whose real name is not known; it is kept
// under the name the code uses (m_2). The code only calls e(boolean), which here sets the flag it keeps.
package io.flutter.plugin.platform;

public class m_2 {
    public boolean flag;

    public void e(boolean value) {
        flag = value;
    }
}
