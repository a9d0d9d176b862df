/*
 * A static holder: whatever code assigns mBlueService makes that one link visible to every other
 * class.
 */
package pt.teixeira.BlueServerActivity;

import pt.teixeira.Bluetooth.BluetoothHandler;

/**
 * Holds the presentation remote's connection, which the file browser reuses for app types 9 and
 * 10. The presentation screen that would set it is not part of this program.
 */
public class BluePresentActivity {

	public static BluetoothHandler mBlueService = null;
}
