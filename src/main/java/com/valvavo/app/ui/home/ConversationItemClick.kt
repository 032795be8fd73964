package com.valvavo.app.ui.home

/** Ação de clique sem efeito. */
private val ConversationItemClick = {}
