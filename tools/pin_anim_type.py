#!/usr/bin/env python3
"""Gives the anim type the id 0x01 that src/main/java/cn/vallalio/R.java holds for it.

Debian's aapt always makes attr the first type (0x01) and refuses a public.xml that pins another
type there, so it links anim as type 0x02. This swaps the two types in the linked package:
their names in the type string pool (both four letters) and the ids of their chunks.
Usage: pin_anim_type.py resources.ap_
"""
import struct
import sys
import zipfile

TYPE_SPEC, TYPE = 0x0202, 0x0201


def swap(arsc):
    data = bytearray(arsc)
    _, table_header, _ = struct.unpack_from('<HHI', data, 0)
    pos = table_header
    pos += struct.unpack_from('<HHI', data, pos)[2]  # the global string pool
    package = pos
    _, package_header, package_size = struct.unpack_from('<HHI', data, package)
    type_strings = package + struct.unpack_from('<I', data, package + 268)[0]
    pool_header = struct.unpack_from('<H', data, type_strings + 2)[0]
    string_count, _, flags, strings_start = struct.unpack_from('<IIII', data, type_strings + 8)
    offsets = struct.unpack_from('<%dI' % string_count, data, type_strings + pool_header)
    utf8 = flags & 0x100
    names = {}
    for index in (0, 1):
        at = type_strings + strings_start + offsets[index] + 2  # past the short length prefix
        width = 1 if utf8 else 2
        names[index] = (at, bytes(data[at:at + 4 * width]))
    decoded = {i: n.decode('utf-8' if utf8 else 'utf-16-le') for i, (_, n) in names.items()}
    if decoded != {0: 'attr', 1: 'anim'}:
        sys.exit('unexpected first types: %s' % decoded)
    data[names[0][0]:names[0][0] + len(names[1][1])] = names[1][1]
    data[names[1][0]:names[1][0] + len(names[0][1])] = names[0][1]
    pos = package + package_header
    while pos < package + package_size:
        kind, _, size = struct.unpack_from('<HHI', data, pos)
        if kind in (TYPE_SPEC, TYPE) and data[pos + 8] in (1, 2):
            data[pos + 8] = 3 - data[pos + 8]
        pos += size
    return bytes(data)


def main(path):
    with zipfile.ZipFile(path) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, content in entries:
            if info.filename == 'resources.arsc':
                content = swap(content)
            z.writestr(info, content)


if __name__ == '__main__':
    main(sys.argv[1])
