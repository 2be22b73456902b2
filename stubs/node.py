#!/usr/bin/env python3
"""Stand-in for the node's trainer (the real one is a large deep-learning program outside this
project). Standard library only. It speaks DecentralizedFL's line protocol on stdin/stdout and
trains a small model on a CSV shard (numeric features, class label last):
features (+ a constant 1) -> hidden (ReLU, W1) -> classes (softmax, W2), plain SGD.
Split-learning rounds send each batch's hidden activations, labels and W2 to the helper and
apply the gradients it returns. Progress goes to stderr."""
import hashlib
import json
import math
import os
import random
import select
import sys

HIDDEN = 8
LEARNING_RATE = 0.1
HELPER_TIMEOUT = 10.0  # seconds to wait for a helper's reply before computing it here

_pending = b""
_served = 0  # batches of this round whose gradients came from the helper
_helper_lost = False  # a reply did not come this round: the rest of the round runs here


def read(timeout=None):
    """One line of stdin without its newline; None when the timeout passes first."""
    global _pending
    while b"\n" not in _pending:
        if timeout is not None and not select.select([0], [], [], timeout)[0]:
            return None
        chunk = os.read(0, 1 << 16)
        if not chunk:
            sys.exit(0)
        _pending += chunk
    line, _pending = _pending.split(b"\n", 1)
    return line.decode().rstrip("\r")


def write(line):
    print(line, flush=True)


def progress(line):
    print(line, file=sys.stderr, flush=True)


def load(path):
    rows = []
    with open(path) as f:
        for line in f:
            parts = line.strip().split(",")
            if len(parts) > 1:
                try:
                    rows.append(([float(v) for v in parts[:-1]] + [1.0], int(float(parts[-1]))))
                except ValueError:
                    pass  # a header line
    return rows


def matmul(a, b):
    bt = list(zip(*b))
    return [[sum(x * y for x, y in zip(row, col)) for col in bt] for row in a]


def softmax(row):
    m = max(row)
    e = [math.exp(v - m) for v in row]
    s = sum(e)
    return [v / s for v in e]


def relu(m):
    return [[max(0.0, v) for v in row] for row in m]


def top_gradients(h, y, w2):
    """Gradients for W2 and for the hidden activations of a batch: the part a helper computes."""
    probs = [softmax(row) for row in matmul(h, w2)]
    d_logits = [[(p - (1.0 if c == label else 0.0)) / len(h) for c, p in enumerate(row)]
                for row, label in zip(probs, y)]
    return matmul(list(map(list, zip(*h))), d_logits), matmul(d_logits, list(map(list, zip(*w2))))


def sgd(w, grad):
    for row, grow in zip(w, grad):
        for j, g in enumerate(grow):
            row[j] -= LEARNING_RATE * g


def flat(m):
    return " ".join(repr(v) for row in m for v in row)


def shape(values, cols):
    return [values[i:i + cols] for i in range(0, len(values), cols)]


def helper_gradients(h, y, w2):
    """Asks the helper through DecentralizedFL; computes here if no reply comes."""
    global _served, _helper_lost
    if _helper_lost:
        return top_gradients(h, y, w2)
    write("SEND_TO_HELPER")
    write(f"{len(h)} {len(w2)} {len(w2[0])};{flat(h)};{' '.join(map(str, y))};{flat(w2)}")
    reply = read(HELPER_TIMEOUT)
    if reply is None:
        progress("no reply from the helper: computing its part here")
        _helper_lost = True
        return top_gradients(h, y, w2)
    _served += 1
    d_w2, d_h = ([float(v) for v in part.split()] for part in reply.split(";"))
    return shape(d_w2, len(w2[0])), shape(d_h, len(w2))


def train(model, rows, epochs, batch, split):
    global _served, _helper_lost
    _served, _helper_lost = 0, False
    w1, w2 = model
    for _ in range(epochs):
        random.shuffle(rows)
        for i in range(0, len(rows), batch):
            x = [r[0] for r in rows[i:i + batch]]
            y = [r[1] for r in rows[i:i + batch]]
            h = relu(matmul(x, w1))
            d_w2, d_h = (helper_gradients if split else top_gradients)(h, y, w2)
            d_pre = [[g if a > 0 else 0.0 for g, a in zip(grow, arow)] for grow, arow in zip(d_h, h)]
            sgd(w2, d_w2)
            sgd(w1, matmul(list(map(list, zip(*x))), d_pre))
    if split:
        write("SL_WORK_DONE")


def evaluate(model, rows):
    w1, w2 = model
    loss = correct = 0
    for x, label in rows:
        p = softmax(matmul(relu(matmul([x], w1)), w2)[0])
        loss -= math.log(max(p[label], 1e-12))
        correct += p.index(max(p)) == label
    return loss / len(rows), correct / len(rows)


def average(blocks):
    """Weights averaged by training-set size, in sender order so every node gets the same sum."""
    total = sum(size for _, size, _ in blocks)
    result = None
    for _, size, weights in sorted(blocks, key=lambda b: b[0]):
        scaled = [[[v * size / total for v in row] for row in m] for m in weights]
        result = scaled if result is None else [
            [[a + b for a, b in zip(ra, rb)] for ra, rb in zip(ma, mb)] for ma, mb in zip(result, scaled)]
    return result


def main():
    # base settings: data location, batch size, workers, this node's host
    data_path = read()
    write(f"data: {data_path}")
    batch = int(read())
    write(f"batch size: {batch}")
    write(f"workers: {read()}")
    host = read()
    write(f"host: {host}")
    rows = load(data_path)
    random.seed(host)

    # run settings: total rounds, local epochs, peers in the run
    rounds = int(read())
    write(f"rounds: {rounds}")
    epochs = int(read())
    write(f"local epochs: {epochs}")
    write(f"peers: {read()}")

    while read() != "Start":
        pass
    features, classes = len(rows[0][0]), max(r[1] for r in rows) + 1
    init = random.Random(0)  # every node starts from the same model
    model = [[[init.gauss(0, 0.5) for _ in range(HIDDEN)] for _ in range(features)],
             [[init.gauss(0, 0.5) for _ in range(classes)] for _ in range(HIDDEN)]]
    write(f"{len(rows)} samples of {features - 1} features")
    write("Ready to Train")
    write(str(len(rows)))
    left = int(read())

    mode = None  # a mode line read while waiting for weights belongs to the next round
    for i in range(left):
        current = rounds - left + 1 + i
        if current != 1 and mode is None:
            mode = read()
        train(model, rows, epochs, batch, mode == "True")
        mode = None
        write(json.dumps(model))

        blocks, needed = [], 1
        while len(blocks) < needed:
            header = read()
            if not header.startswith("OK "):
                mode = header  # the run went on without the missing peers
                break
            needed, sender = int(header.split()[1]), header.split()[2]
            size = int(read())
            blocks.append((sender, size, json.loads(read())))
        if blocks:
            model = average(blocks)
        loss, accuracy = evaluate(model, rows)
        digest = hashlib.sha256(json.dumps(model).encode()).hexdigest()[:12]
        progress(f"round {current}/{rounds}: {len(blocks)} models averaged, loss {loss:.4f}, "
                 f"accuracy {accuracy:.3f}, weights {digest}, {_served} batches served by the helper")

    progress("TERMINATED")
    while read() != "TERMINATED":
        pass
    write("TERMINATED")


if __name__ == "__main__":
    main()
