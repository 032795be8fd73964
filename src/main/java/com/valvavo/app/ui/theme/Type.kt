package com.valvavo.app.ui.theme

import androidx.compose.material3.Typography

/** Tipografia Material 3 padrão, a mesma para todas as paletas. */
val Typography = Typography()
