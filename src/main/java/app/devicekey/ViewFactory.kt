/*
 * Builds the app's styled Android views in code: buttons, icon buttons, list rows, toolbars, text
 * fields, info blocks, dividers and spinners. Every size argument is in dp and goes through toPx,
 * which scales by the density read once at construction. Colors are resource ids resolved through
 * the activity. Buttons, rows and text fields share the rounded GradientDrawable from
 * createRoundedBackground, usually wrapped in a RippleDrawable. Composite builders assemble their
 * parts from createIcon, createTextView and createIconButton, and route clicks through
 * ActionClickListener with the callback and a small integer.
 */
package app.devicekey

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.actions.ActionClickListener
import com.telsavex.bucketcode.R

/**
 * Фабрика view-компонентов.
 */
class ViewFactory(
    val context: BaseActivity
) {
    /**
     * Read once, so toPx results are fixed for this factory; at density 2.0, toPx(48f) gives (96 +
     * 0.5).toInt() = 96, and toPx(1.3f) gives 3 because of the +0.5 rounding.
     */
    val density = context.resources.displayMetrics.density

    /**
     * Lays out an icon and a label side by side, centered. The minimum height is 48dp.
     */
    fun createButton(text: String, iconRes: Int, style: ButtonStyle, action: () -> Unit): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            minimumHeight = toPx(48f)
            setPadding(toPx(16f), toPx(10f), toPx(16f), toPx(10f))

            // first — фон, second — цвет иконки и текста, third — обводка
            val spec = when (style) {
                // PRIMARY and QUIET carry a null stroke, so their background gets no outline.
                ButtonStyle.PRIMARY -> Triple(R.color.accent, R.color.on_accent, null)
                ButtonStyle.SECONDARY -> Triple(R.color.surface_hi, R.color.ink, R.color.line)
                ButtonStyle.DANGER    -> Triple(R.color.surface_hi, R.color.danger, R.color.line)
                ButtonStyle.QUIET     -> Triple(R.color.bg, R.color.accent, null)
            }

            // The ripple is white at alpha 0x33. With a null mask, the ripple is bounded by the
            // rounded content drawable, so it follows the corners.
            background = RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF),
                createRoundedBackground(spec.first, 10f, spec.third),
                null
            )

            // The cast is valid because createIcon always sets LinearLayout.LayoutParams. The 8dp
            // end margin separates the icon from the label.
            addView(createIcon(iconRes, spec.second, 20f).apply {
                (this.layoutParams as LinearLayout.LayoutParams).marginEnd = toPx(8f)
            })

            // The label and the icon share spec.second, so both take the style's foreground color.
            addView(createTextView(text, 15f, spec.second).apply {
                gravity = Gravity.CENTER
            })

            isClickable = true
            isFocusable = true
            // Screen readers announce the visible label, since the button has no separate
            // description.
            contentDescription = text
            setOnClickListener(ActionClickListener(action, 1))
        }
    }

    /**
     * Applies the same dp padding to all four sides; for example, 16 becomes 32px on each side at
     * density 2.0.
     */
    fun createColumn(padding: Int) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(toPx(padding.toFloat()), toPx(padding.toFloat()), toPx(padding.toFloat()), toPx(padding.toFloat()))
    }

    /**
     * Конвертация в пиксели.
     */
    fun toPx(dp: Float): Int =
        (dp * density + 0.5f).toInt()

    /**
     * The width is a raw 1 pixel, not dp, so this is a thin vertical divider. No color is set
     * here, so it stays invisible until the caller gives it a background.
     */
    fun createDivider(heightDp: Int) = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            1,
            toPx(heightDp.toFloat())
        )
    }

    fun createEditText(hint: String) = EditText(context).apply {
        setHint(hint)
        setTextColor(context.getColor(R.color.ink))
        setHintTextColor(context.getColor(R.color.ink_muted))
        background = createRoundedBackground(R.color.surface_hi, 10f, R.color.line)
        setPadding(toPx(14f), toPx(12f), toPx(14f), toPx(12f))
        // Keeps input to one line, so Enter does not insert line breaks.
        setSingleLine()
    }

    /**
     * Makes a square icon tinted with the given color resource. Its LinearLayout params mean it
     * expects a LinearLayout parent.
     */
    fun createIcon(iconRes: Int, tintRes: Int, sizeDp: Float) = ImageView(context).apply {
        setImageResource(iconRes)
        imageTintList = ColorStateList.valueOf(context.getColor(tintRes))
        layoutParams = LinearLayout.LayoutParams(toPx(sizeDp), toPx(sizeDp))
    }

    /**
     * Создаёт пиктограммную кнопку с описанием.
     */
    fun createIconButton(iconRes: Int, description: String, onClick: () -> Unit) = FrameLayout(context).apply {
        // A 24dp glyph is centered inside the 48dp frame, which keeps the touch target larger than
        // the icon.
        this.addView(
            ImageView(context).apply {
                setImageResource(iconRes)
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.ink))
                this.layoutParams = FrameLayout.LayoutParams(
                    toPx(24f),
                    toPx(24f),
                    Gravity.CENTER,
                )
            },
        )
        // These LinearLayout params assume a LinearLayout parent, such as the toolbar row.
        layoutParams = LinearLayout.LayoutParams(toPx(48f), toPx(48f))
        // The 24dp radius is half of the 48dp size, so the background and its ripple are circular.
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            createRoundedBackground(R.color.bg, 24f, null),
            null,
        )
        contentDescription = description
        // Sets the same text as the accessibility description, so long-press or hover shows the
        // label.
        tooltipText = description
        isClickable = true
        setOnClickListener(ActionClickListener(onClick, 2))
    }

    fun createInfoBlock(
        title: String?,
        body: CharSequence,
        footer: View?
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(toPx(24f), toPx(32f), toPx(24f), toPx(32f))

        // A null or empty title adds no view, and the body then becomes the first child.
        title?.takeIf { it.isNotEmpty() }?.let {
            addView(createTextView(it, 18f).apply { gravity = Gravity.CENTER })
        }

        // The body is muted and not bold. Its padding puts 8dp above it and 16dp below to separate
        // it from the footer.
        addView(createTextView(body, 15f, R.color.ink_muted, false).apply {
            gravity = Gravity.CENTER
            setPadding(0, toPx(8f), 0, toPx(16f))
        })

        footer?.let {
            addView(it, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }
    }

    /**
     * Создаёт скруглённый фон.
     * Возвращает объект [GradientDrawable].
     */
    fun createRoundedBackground(
        fillRes: Int,
        radiusDp: Float,
        strokeRes: Int?
    ) = GradientDrawable().apply {
        // The radius goes through toPx, so it scales with density like the padding.
        setColor(context.getColor(fillRes))
        cornerRadius = toPx(radiusDp).toFloat()
        // A 1dp outline is added only when a stroke color is given.
        strokeRes?.let { setStroke(toPx(1f), context.getColor(it)) }
    }

    fun createListItem(
        title: CharSequence,
        subtitle: String?,
        iconRes: Int? = null,
        iconTint: Int = R.color.ink_muted,
        trailing: ImageView? = null,
        action: (() -> Unit)? = null
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = toPx(56f)
        setPadding(toPx(16f), toPx(10f), toPx(16f), toPx(10f))
        background = RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF),
            createRoundedBackground(R.color.surface, 12f, null),
            null
        )

        // Without iconRes, the text column starts right at the left padding.
        iconRes?.let {
            addView(createIcon(it, iconTint, 22f).apply {
                (layoutParams as LinearLayout.LayoutParams).marginEnd = toPx(14f)
            })
        }

        // Zero width with weight 1 lets the text column take all leftover width. This pushes any
        // trailing view to the row's end.
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(createTextView(title, 16f).apply {
                this.maxLines = 2
                this.ellipsize = TextUtils.TruncateAt.END
            })
            // A null or empty subtitle is skipped. Only a non-empty one adds a muted line, capped
            // at 3 lines.
            subtitle?.takeIf { it.isNotEmpty() }?.let {
                addView(
                    createTextView(it, 13f, R.color.ink_muted, false).apply {
                        this.maxLines = 3
                        this.ellipsize = TextUtils.TruncateAt.END
                    }
                )
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        trailing?.let { addView(it) }

        // Rows without an action get no listener and are not marked clickable.
        if (action != null) {
            isClickable = true
            setOnClickListener(ActionClickListener(action, 3))
        }
    }

    /**
     * With fillViewport, a child shorter than the screen is stretched to the viewport height.
     */
    fun wrapInScrollView(child: LinearLayout) = ScrollView(context).apply {
        isFillViewport = true
        addView(child)
    }

    fun createProgressBar() = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(context.getColor(R.color.accent))
    }

    /**
     * Size is passed to textSize, which interprets it in sp. Bold uses the sans-serif-medium
     * family instead of a bold style. The 1.15 multiplier adds line spacing.
     */
    fun createTextView(
        text: CharSequence,
        size: Float,
        color: Int = R.color.ink,
        bold: Boolean = true
    ) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(context.getColor(color))
        if (bold) {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        setLineSpacing(0f, 1.15f)
    }

    fun createToolbar(
        title: CharSequence,
        onBack: (() -> Unit)?,
        vararg extra: View
    ) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(toPx(4f), toPx(4f), toPx(8f), toPx(4f))
        minimumHeight = toPx(56f)

        // addView returns Unit, which is non-null, so the run branch executes only when onBack is
        // null. A 12dp spacer then keeps the title off the left edge.
        onBack?.let {
            addView(
                createIconButton(
                    iconRes = R.drawable.ic_back,
                    description = context.getString(R.string.back),
                    onClick = it
                )
            )
        } ?: run {
            addView(android.view.View(context), LinearLayout.LayoutParams(toPx(12f), 1))
        }

        // The weighted, single-line title fills the middle and truncates with an ellipsis, so the
        // extra views stay visible.
        addView(createTextView(title, 20f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Extra views are appended after the title in argument order, at the right end of the
        // toolbar.
        extra.forEach { addView(it) }
    }
}
