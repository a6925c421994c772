/*
 * Five job states; enum constants are singletons, so comparing with == works across threads.
 */
package com.mivorio.dev94794.app96303;

/**
 * Progress of a background job (building or storing a playlist), polled from other threads.
 */
enum TaskState
{
	PENDING,
	RUNNING,
	DONE,
	ERROR,
	CANCELLED
}
