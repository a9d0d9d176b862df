/*
 * STAND-IN, not product code: a Robolectric shadow of BluetoothDevice that puts the Blue Server
 * stand-in (BlueServerStandIn) at the other end of the app's RFCOMM sockets. It is named in
 * src/test/resources/robolectric.properties.
 */
package blueserver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice realDevice;

	/** The stand-in's device answers with the stand-in's name, whichever object stands for it */
	@Implementation
	@Override
	protected String getName() {
		BlueServerStandIn server = serverHere();
		return server != null ? server.name() : super.getName();
	}

	/**
	 * Each call gives a new socket. The stand-in's device serves the Serial Port Profile; a socket
	 * to any other device or service fails to connect.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		BlueServerStandIn server = serverHere();
		if (server != null && BlueServerStandIn.SERVICE_UUID.equals(uuid))
			server.accept(shadowSocket);
		else {
			// Robolectric's socket throws its connect exception once it is closed
			shadowSocket.setConnectException(new IOException("no Blue Server at " + realDevice.getAddress()));
			socket.close();
		}
		return socket;
	}

	private BlueServerStandIn serverHere() {
		BlueServerStandIn server = BlueServerStandIn.current();
		return server != null && server.address().equals(realDevice.getAddress()) ? server : null;
	}
}
