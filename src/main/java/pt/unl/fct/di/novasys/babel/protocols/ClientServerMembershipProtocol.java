/*
 * Abstract base that registers both the client and the server membership protocol with Babel under
 * one shared protocol ID and name.
 */
package pt.unl.fct.di.novasys.babel.protocols;

import pt.unl.fct.di.novasys.babel.core.DiscoverableProtocol;

public abstract class ClientServerMembershipProtocol extends DiscoverableProtocol
{
	public static final short PROTOCOL_ID = 6602;
	public static final String PROTOCOL_NAME = "Client-Server-Membership-Protocol";
	public ClientServerMembershipProtocol()
	{
		super(PROTOCOL_NAME, PROTOCOL_ID);
	}
}
