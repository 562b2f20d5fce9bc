/*
 * Drives the room-price screens against a scripted backend, queuing each reply with backend.reply
 * before the tap that sends its request and reading the sent fields back through Desk.sent.
 * templates() opens the room list, checks it, then taps the first room to reach its template list,
 * and every test starts from that list. The tests attach another template to the room, edit and
 * save a loaded template, and build a new template with a dated price.
 */
package com.soltevel.coslock.jobs.hotel

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.soltevel.coslock.R
import com.soltevel.coslock.activity.ModelActivity
import com.soltevel.coslock.activity.PriceSettingActivity
import com.soltevel.coslock.activity.SetPriceActivity
import com.soltevel.coslock.app.AppTest
import com.soltevel.coslock.app.Screens
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Room prices: rooms (PriceSettingActivity), the templates to choose from, a template's prices. */
class PriceTest : AppTest() {

    /**
     * Template 5 as the server returns it. date_price is a JSON array held inside a string, so the
     * saved copy is parsed again with JsonParser further down.
     */
    private val standard = """{"template_id":5,"name":"标准价","usual_price":"198","weekend_price":"238",""" +
        """"date_price":"[{\"price\":\"298\",\"type\":1,\"date\":\"2030-10-01\"}]","deposit":"100"}"""
    private val cheap = """{"template_id":6,"name":"特价","usual_price":"98","weekend_price":"128","date_price":"[]","deposit":"50"}"""

    /** The rooms, then the first room's templates. */
    private fun templates(): Activity {
        storeUser()
        // Room 2 has an empty note, so the list is expected to show its bluetooth name "COS2" in
        // place of a note, while room 1 shows "8101".
        backend.reply("v4/lock/setroomPriceListNew", """[{"lock_id":1,"note":"8101","bluetooth":"COS1","templateName":"标准价","price_template_id":5},""" +
            """{"lock_id":2,"note":"","bluetooth":"COS2","templateName":"","price_template_id":0}]""")
        val rooms = Screens.start(Intent(Screens.app, PriceSettingActivity::class.java))
        // The room list request is expected to carry uid 12.
        assertEquals(12, Desk.sent(awaitRequest("v4/lock/setroomPriceListNew"))["uid"].asInt)
        val list = rooms.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("8101", "COS2"), Screens.rows(list, R.id.tv_name))
        assertEquals("标准价", Screens.rows(list, R.id.price)[0])
        assertEquals(View.GONE, rooms.findViewById<View>(R.id.iv_list_empty).visibility)

        // Queued before the tap so the template screen's first page request finds a reply. It is a
        // single page: current_page equals last_page.
        backend.reply("v4/priceTemplate/lists", """{"data":[$standard,$cheap],"current_page":1,"last_page":1}""")
        Screens.row(list, 0).findViewById<View>(R.id.fl_root).performClick()
        val templates = Screens.follow(rooms) as ModelActivity
        val asked = Desk.sent(awaitRequest("v4/priceTemplate/lists"))
        assertEquals(1, asked["page"].asInt)
        return templates
    }

    @Test
    fun aRoomIsGivenAnotherTemplate() {
        val templates = templates()
        val list = templates.findViewById<RecyclerView>(R.id.recyclerView)
        // Each template row folds name, deposit, weekday and weekend prices, and the dated price
        // into one text, e.g. "2030-10-01价格: 298" from the date_price string.
        assertEquals("模板名称: 标准价\n押金: 100\n平日价: 198\n周末价: 238\n2030-10-01价格: 298", Screens.rows(list, R.id.tv_info)[0])
        backend.reply("v4/priceTemplate/setPriceTemplate", "\"\"")
        // The check mark on row 1 attaches template 6 to lock 1, the room the list was opened
        // from.
        Screens.row(list, 1).findViewById<View>(R.id.iv_check).performClick()
        val attach = Desk.sent(awaitRequest("v4/priceTemplate/setPriceTemplate"))
        assertEquals(6, attach["template_id"].asInt)
        assertEquals(1, attach["lock_id"].asInt)
    }

    @Test
    fun aTemplatesPricesAreChangedAndSaved() {
        val templates = templates()
        backend.reply("v4/priceTemplate/info", standard)
        // ll_bg opens the template for editing, whereas iv_check on the same row attaches it.
        Screens.row(templates.findViewById(R.id.recyclerView), 0).findViewById<View>(R.id.ll_bg).performClick()
        val prices = Screens.follow(templates) as SetPriceActivity
        assertEquals(5, Desk.sent(awaitRequest("v4/priceTemplate/info"))["template_id"].asInt)
        assertEquals("198", prices.findViewById<EditText>(R.id.ed_usual).text.toString())
        assertEquals("100", prices.findViewById<EditText>(R.id.ed_deposit).text.toString())
        val dates = prices.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("2030-10-01"), Screens.rows(dates, R.id.tv_date))

        backend.reply("v4/priceTemplate/add", "\"\"")
        // Only the weekday price changes. The save must still carry every other field as loaded,
        // e.g. weekend 238 and deposit 100, along with template_id 5.
        prices.type(R.id.ed_usual, "188")
        prices.click(R.id.tv_sure)
        val saved = Desk.sent(awaitRequest("v4/priceTemplate/add"))
        assertEquals(5, saved["template_id"].asInt)
        assertEquals("标准价", saved["name"].asString)
        assertEquals("188", saved["usual_price"].asString)
        assertEquals("238", saved["weekend_price"].asString)
        assertEquals("100", saved["deposit"].asString)
        // date_price goes back as a JSON string, so it is parsed again to reach the first entry's
        // date.
        assertEquals("2030-10-01", JsonParser.parseString(saved["date_price"].asString).asJsonArray[0].asJsonObject["date"].asString)
        assertEquals("保存成功", lastToast())
        assertTrue(prices.isFinishing)
    }

    @Test
    fun aNewTemplateNeedsItsPricesAndTakesDatePrices() {
        val templates = templates()
        templates.click(R.id.iv_add)
        val prices = Screens.follow(templates) as SetPriceActivity
        // A new template opens with template 0 and lock 1, the lock of the room the list came
        // from.
        assertEquals(0, prices.intent.getIntExtra("template", 0))
        assertEquals(1, prices.intent.getIntExtra("lock", 0))
        prices.type(R.id.ed_name, "节日价")
        // With only a name filled, saving is refused with a toast, and, as checked further down,
        // no request is sent.
        prices.click(R.id.tv_sure)
        assertEquals("内容不能为空", lastToast())
        // Adding a dated price with neither a date nor a price is refused with its own toast.
        prices.click(R.id.tv_add)
        assertEquals("请选择日期并输入价格", lastToast())

        prices.click(R.id.tv_date)
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so (2030, 0, 1) is January 1st and is sent as
        // "2030-01-01".
        date.updateDate(2030, 0, 1)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Screens.idle()
        prices.type(R.id.ed_special, "399")
        prices.click(R.id.tv_add)
        val dates = prices.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("399"), Screens.rows(dates, R.id.tv_price))

        Screens.idle()
        assertNull(backend.last("v4/priceTemplate/add"))
        backend.reply("v4/priceTemplate/add", "\"\"")
        prices.type(R.id.ed_usual, "299")
        prices.type(R.id.ed_weekend, "329")
        prices.type(R.id.ed_deposit, "200")
        prices.click(R.id.tv_sure)
        val saved = Desk.sent(awaitRequest("v4/priceTemplate/add"))
        // The new template is saved with template_id 0, the value it was opened with.
        assertEquals(0, saved["template_id"].asInt)
        assertEquals("节日价", saved["name"].asString)
        val special = JsonParser.parseString(saved["date_price"].asString).asJsonArray[0].asJsonObject
        assertEquals("2030-01-01", special["date"].asString)
        assertEquals("399", special["price"].asString)
        // A dated price added on this screen carries type 1, the same type as the one in the
        // standard template.
        assertEquals(1, special["type"].asInt)
    }
}
