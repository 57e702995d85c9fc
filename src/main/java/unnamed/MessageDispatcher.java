/*
 * Runs a message vector laid out as [unused, action type, parameter table, guard short]. The
 * handler for the action type is created by ElementCreator and is given the parameters plus the
 * current screen's collected parameters, or null when no screen is shown. Failures are shown to
 * the user as a MessageScreen.
 */
package unnamed;

import java.util.Hashtable;

public final class MessageDispatcher
{
	public static final void dispatch(TypedVector params)
	{
		if (params == null)
		{
			return;
		}

		try
		{
			Hashtable screenState = null;

			// If there is a current screen, check its guard condition before
			// triggering this message
			FormScreen current = ScreenNavigator.instance.currentScreen();

			if (current != null)
			{
				// A guard condition of 1 requires the current screen to still be valid
				Object guard = params.getObject(3);

				// The message is dropped only when a guard is present, it equals 1, and the
				// current screen reports itself invalid.
				if (guard != null)
				{
					if (params.getShort(3) == 1)
					{
						if (!current.isValid())
						{
							return;
						}
					}
				}

				screenState = ScreenNavigator.instance.collectScreenParams();
			}

			(ElementCreator.create(params.getInt(1))).handle(params.getHashtable(2), screenState);
		}
		catch (ServiceException e)
		{
			MessageScreen errorScreen = new MessageScreen(e, 1);

			errorScreen.show();
		}
		catch (Exception e)
		{
			MessageScreen errorScreen = new MessageScreen(new ServiceException(e.getMessage()), 1);

			errorScreen.show();
		}
		catch (OutOfMemoryError oome)
		{
			// If showing the memory warning fails with an Error, the original OutOfMemoryError is
			// rethrown instead.
			try
			{
				String message = "Insufficient Memory. Please close some applications and try again.";
				MessageScreen errorScreen = new MessageScreen("Error", 1, message, MessageDispatcher.buildMessage(1, null), null, 1);
				errorScreen.show();
			}
			catch (Error err)
			{
				throw oome;
			}
		}
	}

	public static final void dispatchTo(
		int actionType,
		Hashtable items)
	{
		MessageDispatcher.dispatch(buildMessage(actionType, items));
	}

	/**
	 * Messages built here carry a guard of 0, so dispatch never drops them on screen validity.
	 */
	public static final TypedVector buildMessage(
		int messageType,
		Hashtable parameters)
	{
		TypedVector message = new TypedVector();
		message.addElement(null);
		message.addElement(new Integer(messageType));
		message.addElement(parameters);
		message.addShort((short)0);// Guard condition disabled

		return message;
	}
}
