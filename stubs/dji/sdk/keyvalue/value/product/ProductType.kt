/*
 * Stand-in for the DJI SDK and its aircraft (see README): the product types it reports.
 */
package dji.sdk.keyvalue.value.product

enum class ProductType { DJI_MINI_4_PRO, UNKNOWN }
