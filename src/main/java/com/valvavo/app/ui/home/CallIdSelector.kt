/*
 * Function object that maps a call record to its id field.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.CallRecordEntity

private object CallIdSelector : Function1<CallRecordEntity, Any?> {
    override fun invoke(call: CallRecordEntity): Any? = call.id
}
