// Stands in for riffalong_sync, the maker's native library-sync node (libriffalong_sync.so), which
// can't be had here. It answers the calls of the uniffi binding in 001_biz (sync/native_/) with the
// buffer, call-status, callback and future layouts of that binding's runtime, and does the node's
// work between nodes on this machine: each node listens on a loopback TCP port, and finds another
// node by its id through a file named by that id in $TMPDIR/riffalong_sync (or through an address
// given to addPeerAddress). A node's id is a hash of its secret key; there is no encryption.
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

// The binding's layouts: { u64 capacity; u64 len; u8 *data } from malloc, and { i8 code; buffer }.
typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef struct {
    void (*free)(uint64_t handle);
    uint64_t (*clone)(uint64_t handle);
    void (*catalog)(uint64_t handle, RustBuffer *out, RustCallStatus *status);
    void (*song_file)(uint64_t handle, RustBuffer song_id, RustBuffer *out, RustCallStatus *status);
    void (*is_allowed)(uint64_t handle, RustBuffer peer, int8_t *out, RustCallStatus *status);
    void (*log)(uint64_t handle, RustBuffer line, void *out, RustCallStatus *status);
} ProviderVTable;

typedef struct {
    void (*free)(uint64_t handle);
    uint64_t (*clone)(uint64_t handle);
    void (*on_progress)(uint64_t handle, uint64_t received, uint64_t total, void *out, RustCallStatus *status);
} ProgressVTable;

typedef void (*Continuation)(uint64_t data, int8_t poll);

static ProviderVTable provider_vt;
static ProgressVTable progress_vt;

// SyncError variants, as the binding numbers them.
enum { UNREACHABLE = 1, NOT_ALLOWED = 2, NOT_FOUND = 3, FAILED = 4 };

static RustBuffer buffer(const void *bytes, size_t n) {
    RustBuffer b = {n, n, NULL};
    if (n) {
        b.data = malloc(n);
        memcpy(b.data, bytes, n);
    }
    return b;
}

// A bare UTF-8 string buffer (the binding's lowered string) as a C string; frees the buffer.
static char *text(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const uint8_t *p) {
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

// A SyncError in a buffer: the i32 variant, and for Failed its reason as i32 length and bytes.
static RustBuffer sync_error(int variant, const char *reason) {
    size_t n = variant == FAILED ? 8 + strlen(reason) : 4;
    RustBuffer b = {n, n, malloc(n)};
    put32(b.data, variant);
    if (variant == FAILED) {
        put32(b.data + 4, n - 8);
        memcpy(b.data + 8, reason, n - 8);
    }
    return b;
}

// -- Nodes

typedef struct Peer { struct Peer *next; char id[80]; char host[64]; int port; } Peer;

typedef struct {
    int refs;
    char id[65];
    uint64_t provider;
    int listener, port, down;
    pthread_t acceptor;
    pthread_mutex_t lock;
    Peer *peers;
} Node;

static void directory(char *out, size_t n) {
    const char *tmp = getenv("TMPDIR");
    snprintf(out, n, "%s/riffalong_sync", tmp && *tmp ? tmp : "/tmp");
}

static void node_down(Node *node) {
    pthread_mutex_lock(&node->lock);
    int was = node->down;
    node->down = 1;
    pthread_mutex_unlock(&node->lock);
    if (was) return;
    shutdown(node->listener, SHUT_RDWR);
    pthread_join(node->acceptor, NULL);
    close(node->listener);
    char path[512];
    directory(path, sizeof path);
    snprintf(path + strlen(path), sizeof path - strlen(path), "/%s", node->id);
    unlink(path);
}

static void node_release(Node *node) {
    if (__atomic_sub_fetch(&node->refs, 1, __ATOMIC_ACQ_REL)) return;
    node_down(node);
    provider_vt.free(node->provider);
    while (node->peers) {
        Peer *next = node->peers->next;
        free(node->peers);
        node->peers = next;
    }
    pthread_mutex_destroy(&node->lock);
    free(node);
}

static void note(Node *node, const char *line) {
    RustCallStatus status = {0};
    char none;
    provider_vt.log(node->provider, buffer(line, strlen(line)), &none, &status);
    free(status.error_buf.data);
}

// Where the node with this id listens: an added address, or the file it wrote. 0 when unknown.
static int find(Node *node, const char *id, char *host, size_t n) {
    pthread_mutex_lock(&node->lock);
    for (Peer *p = node->peers; p; p = p->next) {
        if (strcmp(p->id, id) == 0) {
            snprintf(host, n, "%s", p->host);
            pthread_mutex_unlock(&node->lock);
            return p->port;
        }
    }
    pthread_mutex_unlock(&node->lock);
    if (!*id || strspn(id, "0123456789abcdef") != strlen(id)) return 0;
    char path[512];
    directory(path, sizeof path);
    snprintf(path + strlen(path), sizeof path - strlen(path), "/%s", id);
    FILE *file = fopen(path, "r");
    int port = 0;
    if (file) {
        if (fscanf(file, "%d", &port) != 1) port = 0;
        fclose(file);
    }
    snprintf(host, n, "127.0.0.1");
    return port;
}

// -- The wire: a request line "<from id> CATALOG" or "<from id> SONG <song id>"; the answer is a
// status byte (0, or a SyncError variant), a big-endian u64 length and that many bytes.

static int send_all(int fd, const void *p, size_t n) {
    while (n) {
        ssize_t got = send(fd, p, n, MSG_NOSIGNAL);
        if (got <= 0) return -1;
        p = (const char *)p + got;
        n -= got;
    }
    return 0;
}

static int read_all(int fd, void *p, size_t n) {
    while (n) {
        ssize_t got = recv(fd, p, n, 0);
        if (got <= 0) return -1;
        p = (char *)p + got;
        n -= got;
    }
    return 0;
}

static int send_head(int fd, int status, uint64_t len) {
    uint8_t head[9] = {status};
    for (int i = 0; i < 8; i++) head[1 + i] = len >> (56 - 8 * i);
    return send_all(fd, head, 9);
}

static void answer(int fd, int status, const char *reason) {
    send_head(fd, status, strlen(reason));
    send_all(fd, reason, strlen(reason));
}

typedef struct { Node *node; int fd; } Connection;

static void serve(Node *node, int fd) {
    char line[256], from[80], command[16], song[80] = "";
    size_t n = 0;
    while (n < sizeof line - 1 && recv(fd, line + n, 1, 0) == 1 && line[n] != '\n') n++;
    line[n] = 0;
    if (sscanf(line, "%79s %15s %79s", from, command, song) < 2) return;

    RustCallStatus status = {0};
    int8_t allowed = 0;
    provider_vt.is_allowed(node->provider, buffer(from, strlen(from)), &allowed, &status);
    if (status.code) {
        free(status.error_buf.data);
        answer(fd, FAILED, "is_allowed failed");
        return;
    }
    if (!allowed) {
        answer(fd, NOT_ALLOWED, "");
        return;
    }
    if (strcmp(command, "CATALOG") == 0) {
        RustBuffer out = {0};
        provider_vt.catalog(node->provider, &out, &status);
        if (status.code) {
            free(status.error_buf.data);
            answer(fd, FAILED, "catalog failed");
        } else if (send_head(fd, 0, out.len) == 0) {
            send_all(fd, out.data, out.len);
        }
        free(out.data);
        return;
    }
    // SONG: song_file answers an optional string: a 0 byte for none, or 1, an i32 length, bytes.
    RustBuffer out = {0};
    provider_vt.song_file(node->provider, buffer(song, strlen(song)), &out, &status);
    char *path = NULL;
    if (status.code) free(status.error_buf.data);
    else if (out.len >= 5 && out.data[0] == 1) path = strndup((char *)out.data + 5, get32(out.data + 1));
    free(out.data);
    FILE *file = path ? fopen(path, "rb") : NULL;
    if (!file) {
        answer(fd, path ? FAILED : NOT_FOUND, "the song file can't be read");
        free(path);
        return;
    }
    snprintf(line, sizeof line, "sending %s to %.8s", song, from);
    note(node, line);
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    char chunk[65536];
    size_t got;
    if (send_head(fd, 0, size) == 0) {
        while ((got = fread(chunk, 1, sizeof chunk, file)) > 0 && send_all(fd, chunk, got) == 0) {}
    }
    fclose(file);
    free(path);
}

static void *serving(void *arg) {
    Connection *c = arg;
    serve(c->node, c->fd);
    close(c->fd);
    node_release(c->node);
    free(c);
    return NULL;
}

static void *accepting(void *arg) {
    Node *node = arg;
    for (;;) {
        int fd = accept(node->listener, NULL, NULL);
        if (fd < 0) {
            if (node->down) return NULL;
            continue;
        }
        Connection *c = malloc(sizeof *c);
        c->node = node;
        c->fd = fd;
        __atomic_add_fetch(&node->refs, 1, __ATOMIC_ACQ_REL);
        pthread_t thread;
        pthread_create(&thread, NULL, serving, c);
        pthread_detach(thread);
    }
}

// Asks the peer; on success the answer's bytes are in *body (malloc'd) and its length in *len,
// or, for a song, written to dest with progress reports. Returns 0 or a SyncError variant.
static int ask(Node *node, const char *peer, const char *command, const char *dest, uint64_t progress,
               uint8_t **body, uint64_t *len, char *reason, size_t n) {
    char host[64];
    int port = find(node, peer, host, sizeof host);
    if (!port) return UNREACHABLE;
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(port)};
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (inet_pton(AF_INET, host, &to.sin_addr) != 1 || connect(fd, (struct sockaddr *)&to, sizeof to) != 0) {
        close(fd);
        return UNREACHABLE;
    }
    char line[256];
    snprintf(line, sizeof line, "%s %s\n", node->id, command);
    uint8_t head[9];
    if (send_all(fd, line, strlen(line)) != 0 || read_all(fd, head, 9) != 0) {
        close(fd);
        snprintf(reason, n, "the peer hung up");
        return FAILED;
    }
    uint64_t size = 0;
    for (int i = 0; i < 8; i++) size = size << 8 | head[1 + i];
    int result = head[0];
    if (result != 0 || !dest) {
        uint8_t *bytes = malloc(size + 1);
        if (read_all(fd, bytes, size) != 0) {
            result = FAILED;
            size = 0;
            snprintf(reason, n, "the peer hung up");
        } else if (result == FAILED) {
            snprintf(reason, n, "%.*s", (int)size, bytes);
        }
        if (result == 0) {
            *body = bytes;
            *len = size;
        } else {
            free(bytes);
        }
        close(fd);
        return result;
    }
    FILE *file = fopen(dest, "wb");
    if (!file) {
        close(fd);
        snprintf(reason, n, "can't write %s: %s", dest, strerror(errno));
        return FAILED;
    }
    char chunk[65536];
    uint64_t received = 0;
    while (received < size) {
        size_t want = size - received < sizeof chunk ? size - received : sizeof chunk;
        ssize_t got = recv(fd, chunk, want, 0);
        if (got <= 0 || fwrite(chunk, 1, got, file) != (size_t)got) break;
        received += got;
        RustCallStatus status = {0};
        char none;
        progress_vt.on_progress(progress, received, size, &none, &status);
        free(status.error_buf.data);
    }
    fclose(file);
    close(fd);
    if (received < size) {
        snprintf(reason, n, "the song came cut short");
        return FAILED;
    }
    return 0;
}

// -- Futures: each async call runs on a thread of its own; poll answers READY (0) once it's done.

typedef struct Future {
    pthread_mutex_t lock;
    int refs, done;
    Continuation continuation;
    uint64_t data;
    void (*run)(struct Future *);
    Node *node;
    char *peer, *song_id, *dest;
    RustBuffer key;
    uint64_t handle;
    int8_t code;
    RustBuffer error, buf;
    uint64_t u64;
    int8_t i8;
} Future;

static void future_release(Future *f) {
    if (__atomic_sub_fetch(&f->refs, 1, __ATOMIC_ACQ_REL)) return;
    free(f->peer); free(f->song_id); free(f->dest);
    free(f->error.data); free(f->buf.data);
    pthread_mutex_destroy(&f->lock);
    free(f);
}

static void fail(Future *f, int variant, const char *reason) {
    f->code = 1;
    f->error = sync_error(variant, reason);
}

static void *running(void *arg) {
    Future *f = arg;
    f->run(f);
    if (f->node) node_release(f->node);
    pthread_mutex_lock(&f->lock);
    f->done = 1;
    Continuation continuation = f->continuation;
    f->continuation = NULL;
    pthread_mutex_unlock(&f->lock);
    if (continuation) continuation(f->data, 0);
    future_release(f);
    return NULL;
}

static Future *future(void (*run)(Future *), Node *node, char *peer, char *song_id, char *dest) {
    Future *f = calloc(1, sizeof *f);
    pthread_mutex_init(&f->lock, NULL);
    f->refs = 2;
    f->run = run;
    f->node = node;
    f->peer = peer; f->song_id = song_id; f->dest = dest;
    return f;
}

static uint64_t launch(Future *f) {
    pthread_t thread;
    pthread_create(&thread, NULL, running, f);
    pthread_detach(thread);
    return (uint64_t)(uintptr_t)f;
}

static void poll_future(uint64_t handle, Continuation continuation, uint64_t data) {
    Future *f = (Future *)(uintptr_t)handle;
    pthread_mutex_lock(&f->lock);
    int done = f->done;
    if (!done) {
        f->continuation = continuation;
        f->data = data;
    }
    pthread_mutex_unlock(&f->lock);
    if (done) continuation(data, 0);
}

static Future *complete(uint64_t handle, RustCallStatus *status) {
    Future *f = (Future *)(uintptr_t)handle;
    if (f->code) {
        status->code = f->code;
        status->error_buf = f->error;
        f->error = (RustBuffer){0};
    }
    return f;
}

void ffi_riffalong_sync_rust_future_poll_u64(uint64_t h, Continuation c, uint64_t d) { poll_future(h, c, d); }
void ffi_riffalong_sync_rust_future_poll_rust_buffer(uint64_t h, Continuation c, uint64_t d) { poll_future(h, c, d); }
void ffi_riffalong_sync_rust_future_poll_void(uint64_t h, Continuation c, uint64_t d) { poll_future(h, c, d); }
void ffi_riffalong_sync_rust_future_poll_i8(uint64_t h, Continuation c, uint64_t d) { poll_future(h, c, d); }
void ffi_riffalong_sync_rust_future_free_u64(uint64_t h) { future_release((Future *)(uintptr_t)h); }
void ffi_riffalong_sync_rust_future_free_rust_buffer(uint64_t h) { future_release((Future *)(uintptr_t)h); }
void ffi_riffalong_sync_rust_future_free_void(uint64_t h) { future_release((Future *)(uintptr_t)h); }
void ffi_riffalong_sync_rust_future_free_i8(uint64_t h) { future_release((Future *)(uintptr_t)h); }

uint64_t ffi_riffalong_sync_rust_future_complete_u64(uint64_t h, RustCallStatus *status) {
    return complete(h, status)->u64;
}

RustBuffer ffi_riffalong_sync_rust_future_complete_rust_buffer(uint64_t h, RustCallStatus *status) {
    Future *f = complete(h, status);
    RustBuffer out = f->buf;
    f->buf = (RustBuffer){0};
    return out;
}

void ffi_riffalong_sync_rust_future_complete_void(uint64_t h, RustCallStatus *status) { complete(h, status); }

int8_t ffi_riffalong_sync_rust_future_complete_i8(uint64_t h, RustCallStatus *status) {
    return complete(h, status)->i8;
}

// -- SyncNode

static void run_start(Future *f) {
    RustBuffer key = f->key;
    uint32_t n = key.len >= 4 ? get32(key.data) : 0;
    if (n > key.len - 4) n = 0;
    // The id: four 64-bit FNV-1a hashes of the key, in hex.
    Node *node = calloc(1, sizeof *node);
    for (int part = 0; part < 4; part++) {
        uint64_t h = 14695981039346656037ULL + part;
        for (uint32_t i = 0; i < n; i++) h = (h ^ key.data[4 + i]) * 1099511628211ULL;
        snprintf(node->id + 16 * part, 17, "%016llx", (unsigned long long)h);
    }
    free(key.data);
    node->refs = 1;
    node->provider = f->handle;
    pthread_mutex_init(&node->lock, NULL);
    struct sockaddr_in at = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t size = sizeof at;
    node->listener = socket(AF_INET, SOCK_STREAM, 0);
    if (bind(node->listener, (struct sockaddr *)&at, sizeof at) != 0 || listen(node->listener, 16) != 0 ||
        getsockname(node->listener, (struct sockaddr *)&at, &size) != 0) {
        fail(f, FAILED, strerror(errno));
        close(node->listener);
        provider_vt.free(node->provider);
        free(node);
        return;
    }
    node->port = ntohs(at.sin_port);
    char path[512];
    directory(path, sizeof path);
    mkdir(path, 0777);
    snprintf(path + strlen(path), sizeof path - strlen(path), "/%s", node->id);
    FILE *file = fopen(path, "w");
    if (file) {
        fprintf(file, "%d\n", node->port);
        fclose(file);
    }
    pthread_create(&node->acceptor, NULL, accepting, node);
    f->u64 = (uint64_t)(uintptr_t)node;
}

uint64_t uniffi_riffalong_sync_fn_constructor_syncnode_start(RustBuffer secret_key, uint64_t provider) {
    Future *f = future(run_start, NULL, NULL, NULL, NULL);
    f->key = secret_key;
    f->handle = provider;
    return launch(f);
}

uint64_t uniffi_riffalong_sync_fn_clone_syncnode(uint64_t handle, RustCallStatus *status) {
    __atomic_add_fetch(&((Node *)(uintptr_t)handle)->refs, 1, __ATOMIC_ACQ_REL);
    return handle;
}

void uniffi_riffalong_sync_fn_free_syncnode(uint64_t handle, RustCallStatus *status) {
    node_release((Node *)(uintptr_t)handle);
}

RustBuffer uniffi_riffalong_sync_fn_method_syncnode_node_id(uint64_t handle, RustCallStatus *status) {
    Node *node = (Node *)(uintptr_t)handle;
    RustBuffer out = buffer(node->id, strlen(node->id));
    node_release(node);
    return out;
}

// "<id>@127.0.0.1:<port>", what addPeerAddress takes.
RustBuffer uniffi_riffalong_sync_fn_method_syncnode_address(uint64_t handle, RustCallStatus *status) {
    Node *node = (Node *)(uintptr_t)handle;
    char address[128];
    snprintf(address, sizeof address, "%s@127.0.0.1:%d", node->id, node->port);
    node_release(node);
    return buffer(address, strlen(address));
}

void uniffi_riffalong_sync_fn_method_syncnode_add_peer_address(uint64_t handle, RustBuffer address,
                                                              RustCallStatus *status) {
    Node *node = (Node *)(uintptr_t)handle;
    char *given = text(address);
    Peer *peer = calloc(1, sizeof *peer);
    if (sscanf(given, "%79[^@]@%63[^:]:%d", peer->id, peer->host, &peer->port) != 3) {
        char reason[256];
        snprintf(reason, sizeof reason, "not a node address: %.200s", given);
        status->code = 1;
        status->error_buf = sync_error(FAILED, reason);
        free(peer);
    } else {
        pthread_mutex_lock(&node->lock);
        peer->next = node->peers;
        node->peers = peer;
        pthread_mutex_unlock(&node->lock);
    }
    free(given);
    node_release(node);
}

static void run_wait(Future *f) {
    f->i8 = !f->node->down;
}

uint64_t uniffi_riffalong_sync_fn_method_syncnode_wait_until_online(uint64_t handle, uint32_t seconds) {
    return launch(future(run_wait, (Node *)(uintptr_t)handle, NULL, NULL, NULL));
}

// "direct" for a peer this node can find, none otherwise.
static void run_kind(Future *f) {
    char host[64];
    static const uint8_t direct[] = {1, 0, 0, 0, 6, 'd', 'i', 'r', 'e', 'c', 't'};
    f->buf = find(f->node, f->peer, host, sizeof host) ? buffer(direct, sizeof direct) : buffer("", 1);
}

uint64_t uniffi_riffalong_sync_fn_method_syncnode_connection_kind(uint64_t handle, RustBuffer peer) {
    return launch(future(run_kind, (Node *)(uintptr_t)handle, text(peer), NULL, NULL));
}

static void run_catalog(Future *f) {
    char reason[256] = "";
    uint8_t *body = NULL;
    uint64_t len = 0;
    int result = ask(f->node, f->peer, "CATALOG", NULL, 0, &body, &len, reason, sizeof reason);
    if (result) fail(f, result, reason);
    else f->buf = buffer(body, len);
    free(body);
}

uint64_t uniffi_riffalong_sync_fn_method_syncnode_fetch_catalog(uint64_t handle, RustBuffer peer) {
    return launch(future(run_catalog, (Node *)(uintptr_t)handle, text(peer), NULL, NULL));
}

static void run_song(Future *f) {
    char reason[256] = "", command[128];
    snprintf(command, sizeof command, "SONG %s", f->song_id);
    int result = ask(f->node, f->peer, command, f->dest, f->handle, NULL, NULL, reason, sizeof reason);
    if (result) fail(f, result, reason);
    progress_vt.free(f->handle);
}

uint64_t uniffi_riffalong_sync_fn_method_syncnode_fetch_song(uint64_t handle, RustBuffer peer, RustBuffer song_id,
                                                             RustBuffer dest, uint64_t progress) {
    Future *f = future(run_song, (Node *)(uintptr_t)handle, text(peer), text(song_id), text(dest));
    f->handle = progress;
    return launch(f);
}

static void run_shutdown(Future *f) {
    node_down(f->node);
}

uint64_t uniffi_riffalong_sync_fn_method_syncnode_shutdown(uint64_t handle) {
    return launch(future(run_shutdown, (Node *)(uintptr_t)handle, NULL, NULL, NULL));
}

// -- SongProvider and TransferProgress: the binding's objects, called through their tables.

void uniffi_riffalong_sync_fn_init_callback_vtable_songprovider(const ProviderVTable *vtable) {
    provider_vt = *vtable;
}

void uniffi_riffalong_sync_fn_init_callback_vtable_transferprogress(const ProgressVTable *vtable) {
    progress_vt = *vtable;
}

uint64_t uniffi_riffalong_sync_fn_clone_songprovider(uint64_t handle, RustCallStatus *status) {
    return provider_vt.clone(handle);
}

void uniffi_riffalong_sync_fn_free_songprovider(uint64_t handle, RustCallStatus *status) {
    provider_vt.free(handle);
}

RustBuffer uniffi_riffalong_sync_fn_method_songprovider_catalog(uint64_t handle, RustCallStatus *status) {
    RustBuffer out = {0};
    provider_vt.catalog(handle, &out, status);
    provider_vt.free(handle);
    return out;
}

RustBuffer uniffi_riffalong_sync_fn_method_songprovider_song_file(uint64_t handle, RustBuffer song_id,
                                                                  RustCallStatus *status) {
    RustBuffer out = {0};
    provider_vt.song_file(handle, song_id, &out, status);
    provider_vt.free(handle);
    return out;
}

int8_t uniffi_riffalong_sync_fn_method_songprovider_is_allowed(uint64_t handle, RustBuffer peer,
                                                              RustCallStatus *status) {
    int8_t out = 0;
    provider_vt.is_allowed(handle, peer, &out, status);
    provider_vt.free(handle);
    return out;
}

void uniffi_riffalong_sync_fn_method_songprovider_log(uint64_t handle, RustBuffer line, RustCallStatus *status) {
    char none;
    provider_vt.log(handle, line, &none, status);
    provider_vt.free(handle);
}
