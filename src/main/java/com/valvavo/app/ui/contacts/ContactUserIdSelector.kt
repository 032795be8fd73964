package com.valvavo.app.ui.contacts

// Stable key selector — allocated once at file load, not per composition
internal val ContactUserIdSelector = { it: ContactUiModel -> it.userId }
