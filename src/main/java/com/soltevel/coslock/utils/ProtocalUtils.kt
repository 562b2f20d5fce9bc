/*
 * Builds and parses the lock's framed messages as lists or strings of two-character hex bytes.
 * objectParse16array lays out a header, the message id, the item count and length-key-value items,
 * then adds a CRC from CRC.CRC16_Lock. parse16ToObject reads a received hex string back into a
 * BleData and hands the attribute section to getAttrValue, which walks it recursively into mapStr.
 */
package com.soltevel.coslock.utils

import com.soltevel.coslock.bean.BleData
import com.soltevel.coslock.bean.Item
import java.math.BigInteger

public class ProtocalUtils {

    fun isEmpty(data: String?): Boolean {
        return (data == null) || ("" == data);
    }

    companion object {


        /**
         * Gives lowercase hex padded with a zero only below 16: 10 gives "0a", 255 gives "ff" and
         * 256 gives "100".
         */
        fun toString16(number: Int): String {
            val result = Integer.toString(number, 16)
            return if (number < 16) "0$result" else result
        }

        /**
         * 字符串拆分，变成一个string 数组
         */
        fun slice2Arr(str: String): ArrayList<String> {
            // Takes characters in pairs from even indexes, so "4c00" becomes ["4c", "00"].
            var slipArr = ArrayList<String>()
            for (i in str.indices) {
                if (i % 2 == 0) {
                    val a = str.substring(i, i + 2)
                    slipArr.add(a)
                }
            }
            return slipArr
        }

        fun objectParse16array(msgId: String, arr: ArrayList<Item>): ArrayList<String> {
            var unitLenght = 8
            val arr_lock = ArrayList<String>()
            arr_lock.add("4C")//固定
            arr_lock.add("00")//主版本
            arr_lock.add("00")//总长度
            arr_lock.add("01")//分版本

            arr_lock.add(msgId)
            arr_lock.add(toString16(arr.size))

            for (i in arr.indices) {
                unitLenght += arr.get(i).lenght
                arr_lock.add(toString16(arr.get(i).lenght))
                arr_lock.add(arr.get(i).key)

                arr_lock.addAll(slice2Arr(arr.get(i).value))
            }
            // The count starts at 8 and adds each item's lenght; the sum replaces the placeholder
            // at index 2, so one item of lenght 3 gives "0b".
            arr_lock[2] = toString16(unitLenght)

            // The CRC covers every byte from index 1 on, leaving out the fixed first byte, and its
            // hex result is added as byte pairs.
            var CRC_arr = arr_lock.subList(1, arr_lock.size)

            var CRC_lock = CRC.CRC16_Lock(CRC_arr)
            arr_lock.addAll(slice2Arr(CRC_lock))
            return arr_lock
        }

        fun parse16ToObject(data: String): BleData {
            val bleData = BleData()
            var newArr = data.substring(2)
            var length = Integer.parseInt(newArr.substring(0, 4), 16)
            LogUtil.i("api", "length == $length  ${data.length}")
            // bleEnd is true when the hex text is exactly twice the two-byte length field; for
            // example "4c000601aa00" has length 6 and 12 characters, with type "01", id "aa", and
            // the single "00" left over becoming result.
            bleData.bleEnd = data.length == length * 2
            newArr = newArr.substring(4)
            bleData.type = newArr.substring(0, 2)
            newArr = newArr.substring(2, newArr.length)
            bleData.id = newArr.substring(0, 2)
            newArr = newArr.substring(2, newArr.length)
            if (newArr.length > 2) {
                bleData.attrNumber = (newArr.substring(0, 2)).toInt(16)
                newArr = newArr.substring(2, newArr.length)
                getAttrValue(newArr, bleData)
            } else {
                bleData.result = newArr
            }

            return bleData
        }

        fun getAttrValue(data: String, obj: BleData) {
            try {
                var attrNumber = BigInteger(data.substring(0, 2), 16).toInt()
                // Each entry's first byte is its size in bytes counted from itself, the next byte
                // is the key, and the rest up to that size is the value, so "0302ff" stores key
                // "02" with value "ff"; a cut-short entry stores whatever follows its key and
                // stops.
                if (data.length < attrNumber * 2) {

                    if (data.length > 4)
                        obj.mapStr!!.put(data.substring(2, 4), data.substring(4))


                    return
                } else {
                    obj.mapStr!!.put(data.substring(2, 4), data.substring(4, attrNumber * 2))
                }
                var data1 = data.substring(attrNumber * 2, data.length)
                if (data1 == "") {
                    return
                }
                getAttrValue(data1, obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
