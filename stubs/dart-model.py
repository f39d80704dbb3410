#!/usr/bin/env python3
"""Stand-in for the trained dart model (asset camera-beta/DartsBeta.onnx), which is not in this
repository: an ONNX model with the detector's shapes that detects nothing.

Input `images` float [1, 3, 800, 800]; output `output0` float [1, 4 + 7, 100], all zeros,
computed from the input (Slice -> Mul by 0 -> Reshape), so ONNX Runtime really runs it.
The protobuf is written directly (no onnx package here). Usage: dart-model.py OUT.onnx
"""
import struct
import sys

FLOAT, INT64 = 1, 7


def key(field, wire):
    return varint(field << 3 | wire)


def varint(n):
    out = b''
    while True:
        b = n & 0x7f
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def num(field, n):
    return key(field, 0) + varint(n)


def msg(field, body):
    if isinstance(body, str):
        body = body.encode()
    return key(field, 2) + varint(len(body)) + body


def tensor(name, data_type, dims, raw):
    return b''.join(num(1, d) for d in dims) + num(2, data_type) + msg(8, name) + msg(9, raw)


def int64s(name, values):
    return tensor(name, INT64, [len(values)], struct.pack('<%dq' % len(values), *values))


def value_info(name, dims):
    shape = b''.join(msg(1, num(1, d)) for d in dims)
    return msg(1, name) + msg(2, msg(1, num(1, FLOAT) + msg(2, shape)))


def node(op, inputs, output):
    return b''.join(msg(1, i) for i in inputs) + msg(2, output) + msg(4, op)


graph = b''.join([
    msg(1, node('Slice', ['images', 'starts', 'ends'], 'patch')),
    msg(1, node('Mul', ['patch', 'zero'], 'zeros')),
    msg(1, node('Reshape', ['zeros', 'shape'], 'output0')),
    msg(2, 'dart-model-stand-in'),
    msg(5, int64s('starts', [0, 0, 0, 0])),
    msg(5, int64s('ends', [1, 1, 11, 100])),
    msg(5, tensor('zero', FLOAT, [], struct.pack('<f', 0.0))),
    msg(5, int64s('shape', [1, 11, 100])),
    msg(11, value_info('images', [1, 3, 800, 800])),
    msg(12, value_info('output0', [1, 11, 100])),
])
model = num(1, 8) + msg(7, graph) + msg(8, msg(1, '') + num(2, 13))

with open(sys.argv[1], 'wb') as f:
    f.write(model)
