#!/usr/bin/env python3
"""Writes src/main/resources/res/main.res from the files in res-src/.

main.res is records 0-22 back to back, each a big-endian u2 length followed by the bytes
(Main.loadResource). The four templates are compiled here with javac --release 8 -g:none; the
MIDlet one needs the MIDP API jars (microemu-midp and microemu-cldc 2.0.4), taken from the local
Maven repository unless MIDP_CP names them.

Run from anywhere: python3 res-src/pack.py
"""
import os
import subprocess
import sys
import tempfile

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources", "res", "main.res")
TEMPLATES = ["NewClass", "NewInterface", "NewAbstractClass", "NewMIDlet"]  # records 0-3
TEXTS = ["homepage.txt", "method-help.txt", "method-help.txt",  # 4 URL, 5 zh / 6 en editor help
         "class-help.txt", "class-help.txt", "translator-sample.txt"]  # 7 zh / 8 en class-view help, 9
ICONS = ["10-open-folder", "11-drive", "12-folder", "13-class", "14-field", "15-method", "16-search",
         "17-bytecode", "18-archive", "19-file", "20-exception", "21-interface", "22-translator-logo"]


def midp_classpath():
    if os.environ.get("MIDP_CP"):
        return os.environ["MIDP_CP"]
    repo = os.path.join(os.path.expanduser("~"), ".m2", "repository", "org", "microemu")
    return os.pathsep.join(os.path.join(repo, a, "2.0.4", a + "-2.0.4.jar")
                           for a in ("microemu-midp", "microemu-cldc"))


def compile_templates(out):
    src = [os.path.join(HERE, "templates", n + ".java") for n in TEMPLATES]
    subprocess.check_call(["javac", "--release", "8", "-g:none", "-nowarn", "-encoding", "UTF-8",
                           "-cp", midp_classpath(), "-d", out] + src)
    return [read(os.path.join(out, n + ".class")) for n in TEMPLATES]


def read(path):
    with open(path, "rb") as f:
        return f.read()


def text(name):
    data = read(os.path.join(HERE, "text", name)).rstrip(b"\n")
    # TextViewer and platformRequest take the bytes as they are: LF lines only.
    if b"\r" in data or b"\t" in data or data.startswith(b"\xef\xbb\xbf"):
        sys.exit(name + ": CR, tab or BOM")
    return data


def main():
    with tempfile.TemporaryDirectory() as tmp:
        records = compile_templates(tmp)
    records += [text(n) for n in TEXTS]
    records += [read(os.path.join(HERE, "icons", n + ".png")) for n in ICONS]
    # TranslateScreen reads the logo as createImage(data, 0, 610).
    if len(records[22]) != 610:
        sys.exit("the translator logo must be exactly 610 bytes")
    with open(OUT, "wb") as f:
        for r in records:
            if len(r) > 32767:  # readShort is signed
                sys.exit("record too long")
            f.write(len(r).to_bytes(2, "big") + r)
    print("%s: %d records" % (os.path.normpath(OUT), len(records)))


if __name__ == "__main__":
    main()
