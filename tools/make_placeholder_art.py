# Placeholder art: one solid shape each, with a word or the icon id on it. Run with python3 and Pillow (Debian: python3-pil): python3 tools/make_placeholder_art.py
import colorsys, json, os
from PIL import Image, ImageDraw, ImageFont
R = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")
font = lambda s: ImageFont.truetype("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf", s)
def png(path, w, h, rgb, word, size=12, ellipse=False, fg=(255, 255, 255)):
    img = Image.new("RGBA", (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    (d.ellipse if ellipse else d.rectangle)([0, 0, w - 1, h - 1], fill=rgb + (255,))
    f = font(size)
    l, t, r, b = d.textbbox((0, 0), word, font=f)
    d.text(((w - (r - l)) / 2 - l, (h - (b - t)) / 2 - t), word, font=f, fill=fg)
    img.save(path, optimize=True)
dr = R + "/res/drawable"
os.makedirs(dr, exist_ok=True)
for name, rgb, word in [("teltevik_ebp_icons_button", (230, 160, 0), "Icons"), ("teltevik_ebp_keyboard_button", (70, 70, 200), "Keys"),
        ("teltevik_ebp_collapse_button", (120, 120, 120), "Hide"), ("teltevik_ebp_backspace", (190, 40, 40), "Del"),
        ("teltevik_ebp_recent_button", (0, 140, 140), "Recent"), ("teltevik_ebp_smileys_button", (200, 150, 0), "Smile"),
        ("teltevik_ebp_food_and_drinks_button", (40, 140, 40), "Food")]:
    png(f"{dr}/{name}.png", 64, 40, rgb, word)
png(f"{dr}/teltevik_lock.png", 18, 18, (20, 20, 20), "L", 11, True)
for q, rgb in [("top_left", (0, 90, 160)), ("top_right", (0, 130, 90)), ("bottom_left", (140, 60, 150)), ("bottom_right", (160, 90, 0))]:
    png(f"{dr}/teltevik_tutorial_{q}.png", 120, 60, rgb, "Tap " + q.replace("_", " "), 11)
kw = json.load(open(R + "/assets/teltevik/keywords.json"))
ids = sorted({i for fam in kw["iconFamilies"].values() for i in fam})
for n, i in enumerate(ids):
    r, g, b = colorsys.hsv_to_rgb((n * 0.618) % 1.0, 0.75, 0.8)
    png(f"{R}/assets/teltevik/{i}.png", 48, 48, (int(r * 255), int(g * 255), int(b * 255)), str(i), 14, True)
