package com.facebook.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skplanet.dodo.IapPlugin;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each case runs on both activities: their billing code is written twice. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private static final String APP = "OA00700001";
	private static final String PID = "0910000001";

	@After
	public void unpaid()
	{
		IapPlugin.setPaid(false);
	}

	@Test
	public void unpaidPurchaseIsReportedAsFailed()
	{
		// 0 means the request was sent. The unpaid answer comes later on the looper and reaches
		// the game as a CommandError.
		assertEquals(0, Game.launch(FBUnityPlayerActivity.class).PaymentRequest(APP, PID));
		assertEquals(0, Game.launch(FBUnityPlayerNativeActivity.class).PaymentRequest(APP, PID));
		String failed = "_Managers.CommandError: Failed to request to purchase a item";
		assertEquals(Arrays.asList(failed, failed), Game.logged("Unity"));
	}

	@Test
	public void paidPurchaseReachesTheGame() throws Exception
	{
		IapPlugin.setPaid(true);
		assertEquals(0, Game.launch(FBUnityPlayerActivity.class).PaymentRequest(APP, PID));
		assertEquals(0, Game.launch(FBUnityPlayerNativeActivity.class).PaymentRequest(APP, PID));
		List<String> messages = Game.logged("Unity");
		assertEquals(2, messages.size());
		for (String message : messages)
		{
			String prefix = "_Managers.PurchaseComplete: ";
			assertTrue(message, message.startsWith(prefix));
			JSONObject purchase = new JSONObject(message.substring(prefix.length()));
			assertEquals(PID, purchase.getString("ProductId"));
			assertFalse(purchase.getString("Txid").isEmpty());
			assertFalse(purchase.getString("Signdata").isEmpty());
		}
	}

	@Test
	public void refusedPurchaseIsReportedAsError()
	{
		assertEquals(-1, Game.launch(FBUnityPlayerActivity.class).PaymentRequest("", PID));
		assertEquals(-1, Game.launch(FBUnityPlayerNativeActivity.class).PaymentRequest("", PID));
		String error = "_Managers.PurchaseError: req == null";
		assertEquals(Arrays.asList(error, error), Game.logged("Unity"));
	}

	@Test
	public void commandsAnswerTheGame()
	{
		FBUnityPlayerActivity game = Game.launch(FBUnityPlayerActivity.class);
		FBUnityPlayerNativeActivity nativeGame = Game.launch(FBUnityPlayerNativeActivity.class);
		assertEquals(0, game.CommandRequest(APP, PID, "request_product_info", 0));
		assertEquals(0, nativeGame.CommandRequest(APP, PID, "request_product_info", 0));
		List<String> messages = Game.logged("Unity");
		assertEquals(2, messages.size());
		for (String message : messages)
		{
			assertTrue(message, message.startsWith("_Managers.CommandComplete: onResponse() \nFrom:"));
			assertTrue(message, message.contains("\nTo:{\"method\":\"request_product_info\""));
			assertTrue(message, message.contains(PID));
		}

		assertEquals(0, game.CommandRequest(APP, PID, "", 0));
		assertEquals(0, nativeGame.CommandRequest(APP, PID, "", 0));
		// The refusals log at once, while the onError answers wait on the looper until logged runs
		// it. The refusals therefore take indexes 2 and 3 and the errors 4 and 5, although the
		// empty-method calls came first.
		assertEquals(-1, game.CommandRequest("", PID, "request_product_info", 0));
		assertEquals(-1, nativeGame.CommandRequest("", PID, "request_product_info", 0));
		messages = Game.logged("Unity");
		assertEquals(6, messages.size());
		String refused = "_Managers.CommandError: req == null";
		assertEquals(Arrays.asList(refused, refused), messages.subList(2, 4));
		for (String message : messages.subList(4, 6))
			assertTrue(message, message.startsWith("_Managers.PurchaseComplete: onError() identifier:"));
	}
}
